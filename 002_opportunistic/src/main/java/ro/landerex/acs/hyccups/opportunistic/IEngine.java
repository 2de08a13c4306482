/*
 * Defines the calls a channel makes on the engine and carries them across processes in the same
 * Stub and Proxy pattern as IChannel. Every Proxy call writes the interface token, then the
 * calling channel as a binder, then the message when the method takes one. onTransact reads the
 * channel before it switches on the code and turns it back into an IChannel, so the engine can
 * call that channel back. Only getSocialInfo returns a value; every other call gets an empty
 * reply.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the opportunistic engine, handed to a channel through
 * {@link IHost#setup(IEngine)}. Every call names the calling channel.
 */
public interface IEngine extends IInterface {
    /** Adds the channel to the engine, which answers with IChannel.onRegistered. */
    public void register(IChannel channel) throws RemoteException;

    /** Removes the channel from the engine. */
    public void unregister(IChannel channel) throws RemoteException;

    /** @return the engine's social information for this device, or {@code null} */
    public SocialInfo getSocialInfo(IChannel channel) throws RemoteException;

    /** Queues a message for one destination. */
    public void forward(IChannel channel, MessageWrapper message) throws RemoteException;

    /** Queues a message for everyone interested in its tags. */
    public void disseminate(IChannel channel, MessageWrapper message) throws RemoteException;

    /**
     * Carries no data besides the calling channel.
     */
    public void notifyInterestsChanged(IChannel channel) throws RemoteException;

    /**
     * Carries no data besides the calling channel.
     */
    public void notifyFriendsChanged(IChannel channel) throws RemoteException;

    /** Adds a message to the queue while the channel pre-fills it. */
    public void fill(IChannel channel, MessageWrapper message) throws RemoteException;

    /** Ends the pre-fill that IChannel.preFill asked for. */
    public void notifyFillFinished(IChannel channel) throws RemoteException;

    /**
     * This is the receiving side of the binder. DESCRIPTOR must be identical in every process that
     * uses this interface.
     */
    public static abstract class Stub extends Binder implements IEngine {
        /**
         * asInterface and enforceInterface both rely on it; a mismatch makes onTransact throw
         * SecurityException before the engine is called.
         */
        private static final String DESCRIPTOR = "ro.landerex.acs.hyccups.opportunistic.IEngine";

        public Stub() {
            // Lets asInterface return this Stub itself in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process the local Stub is returned directly. Otherwise calls go through
         * the Parcel-based Proxy.
         */
        public static IEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IEngine) {
                return (IEngine) iin;
            }
            // Any binder without a local IEngine, such as one in another process, gets a Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every call carries the interface token and the channel, then the message when the
         * method takes one.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answered before enforceInterface, since this query carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes run without gaps from register to notifyFillFinished; a new method takes the
            // next code and moves this upper bound.
            if (code < TRANSACTION_register || code > TRANSACTION_notifyFillFinished) {
                return super.onTransact(code, data, reply, flags);
            }

            data.enforceInterface(DESCRIPTOR);
            // Every call starts with the channel, so it is read here once for all codes; a channel
            // in this process comes back as its own Stub, a remote one as an IChannel Proxy, and a
            // null binder as null.
            IChannel channel = IChannel.Stub.asInterface(data.readStrongBinder());

            switch (code) {
                case TRANSACTION_register:
                    this.register(channel);
                    break;
                case TRANSACTION_unregister:
                    this.unregister(channel);
                    break;
                case TRANSACTION_getSocialInfo: {
                    SocialInfo _result = this.getSocialInfo(channel);
                    // The status comes first because Proxy.call reads it before getSocialInfo
                    // reads the value.
                    reply.writeNoException();
                    // A null result crosses as null.
                    reply.writeTypedObject(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_forward:
                    // The message follows the channel, as Proxy.call wrote them, and is null when
                    // the caller passed none.
                    this.forward(channel, data.readTypedObject(MessageWrapper.CREATOR));
                    break;
                case TRANSACTION_disseminate:
                    this.disseminate(channel, data.readTypedObject(MessageWrapper.CREATOR));
                    break;
                case TRANSACTION_notifyInterestsChanged:
                    this.notifyInterestsChanged(channel);
                    break;
                case TRANSACTION_notifyFriendsChanged:
                    this.notifyFriendsChanged(channel);
                    break;
                case TRANSACTION_fill:
                    this.fill(channel, data.readTypedObject(MessageWrapper.CREATOR));
                    break;
                case TRANSACTION_notifyFillFinished:
                    this.notifyFillFinished(channel);
                    break;
            }
            // Void calls end with only the no-exception marker.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side used by a channel: every method starts from data(channel), so the calling
         * channel always crosses first.
         */
        private static class Proxy implements IEngine {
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

            /**
             * Starts a call's data with the interface token and the calling channel.
             */
            private Parcel data(IChannel channel) {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null channel crosses as a null binder, which onTransact turns back into a null
                // IChannel.
                _data.writeStrongBinder(channel != null ? channel.asBinder() : null);
                return _data;
            }

            /**
             * Transacts the data, recycles it and rethrows a remote exception. The caller reads
             * the result, if any, from the returned reply and recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, _reply, 0);
                    // Throws here any exception the engine's Stub wrote instead of
                    // writeNoException.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never sees the reply, so it is recycled here; on
                    // success the caller recycles it.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The data is recycled on every path; callers must not reuse it.
                    data.recycle();
                }
            }

            /**
             * A null message crosses as null.
             */
            private void call(int code, IChannel channel, MessageWrapper message)
                    throws RemoteException {
                Parcel _data = data(channel);
                // A presence marker precedes the message, so readTypedObject in onTransact gives
                // null for a null message.
                _data.writeTypedObject(message, 0);
                call(code, _data).recycle();
            }

            @Override
            public void register(IChannel channel) throws RemoteException {
                // Carries only the channel; the engine is to answer by calling the channel's
                // onRegistered.
                call(Stub.TRANSACTION_register, data(channel)).recycle();
            }

            @Override
            public void unregister(IChannel channel) throws RemoteException {
                call(Stub.TRANSACTION_unregister, data(channel)).recycle();
            }

            @Override
            public SocialInfo getSocialInfo(IChannel channel) throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getSocialInfo, data(channel));
                try {
                    // Null when the engine has no social info for this device.
                    return _reply.readTypedObject(SocialInfo.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void forward(IChannel channel, MessageWrapper message)
                    throws RemoteException {
                // forward, disseminate and fill share the layout of channel then message.
                call(Stub.TRANSACTION_forward, channel, message);
            }

            @Override
            public void disseminate(IChannel channel, MessageWrapper message)
                    throws RemoteException {
                call(Stub.TRANSACTION_disseminate, channel, message);
            }

            @Override
            public void notifyInterestsChanged(IChannel channel) throws RemoteException {
                call(Stub.TRANSACTION_notifyInterestsChanged, data(channel)).recycle();
            }

            @Override
            public void notifyFriendsChanged(IChannel channel) throws RemoteException {
                call(Stub.TRANSACTION_notifyFriendsChanged, data(channel)).recycle();
            }

            @Override
            public void fill(IChannel channel, MessageWrapper message) throws RemoteException {
                call(Stub.TRANSACTION_fill, channel, message);
            }

            @Override
            public void notifyFillFinished(IChannel channel) throws RemoteException {
                call(Stub.TRANSACTION_notifyFillFinished, data(channel)).recycle();
            }
        }

        /**
         * The codes must be equal in Stub and Proxy, or onTransact will not recognise the call.
         */
        static final int TRANSACTION_register = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregister = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSocialInfo = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_forward = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_disseminate = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_notifyInterestsChanged = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_notifyFriendsChanged = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_fill = FIRST_CALL_TRANSACTION + 7;
        /**
         * The highest code, which bounds the range test in onTransact.
         */
        static final int TRANSACTION_notifyFillFinished = FIRST_CALL_TRANSACTION + 8;
    }
}
