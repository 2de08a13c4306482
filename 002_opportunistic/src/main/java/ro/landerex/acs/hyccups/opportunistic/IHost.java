/*
 * Defines the one-call binder contract through which the engine hands its IEngine to a channel
 * service, whose Channel.onBind returns a Stub that stores the engine and registers the channel.
 * Stub is the receiving side: onTransact checks the interface token, turns the incoming binder
 * back into an IEngine and calls setup. The nested Proxy is the calling side; it writes the same
 * token and binder and sends TRANSACTION_setup, so its write order must match the read order in
 * onTransact.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface returned by a channel service when it is bound, through
 * which the engine hands over its own interface.
 */
public interface IHost extends IInterface {
    /**
     * Set an engine interface to this host service's listeners.
     *
     * @param engine the engine interface
     */
    public void setup(IEngine engine) throws RemoteException;

    public static abstract class Stub extends Binder implements IHost {
        private static final String DESCRIPTOR = "ro.landerex.acs.hyccups.opportunistic.IHost";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the binder lives in this process, so setup runs as a plain
         * call; otherwise wraps the binder in a Proxy that marshals through transact. A null
         * binder gives null.
         */
        public static IHost asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHost) {
                return (IHost) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answering the framework's descriptor query with DESCRIPTOR lets callers
                    // confirm they reached an IHost.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_setup: {
                    // Throws if the caller wrote a different interface token than DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.setup(IEngine.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHost {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setup(IEngine engine) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null engine is sent as a null binder, which asInterface on the other side
                    // turns back into null.
                    _data.writeStrongBinder(engine != null ? engine.asBinder() : null);

                    mRemote.transact(Stub.TRANSACTION_setup, _data, _reply, 0);

                    // Rethrows on this side an exception the remote setup reported instead of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both sides must use this same code; setup is the only call, so it takes the first user
         * transaction number.
         */
        static final int TRANSACTION_setup = FIRST_CALL_TRANSACTION;
    }
}
