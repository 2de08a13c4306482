/*
 * Defines the calls an engine makes on a channel and carries them across processes with Android's
 * binder. asInterface gives the channel's own Stub in the same process, otherwise a Proxy that
 * writes the interface token and arguments into a Parcel and transacts it by code. The Stub's
 * onTransact checks the token, reads the arguments in the same order, calls the channel and writes
 * the no-exception marker and any result, which Proxy reads in that order. Stub and Proxy share
 * the codes and DESCRIPTOR, so both sides must change together.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of a channel, which the channel hands to the engine in
 * each {@link IEngine} call and through which the engine calls it back.
 */
public interface IChannel extends IInterface {
    public String getName() throws RemoteException;

    public List<String> getInterests() throws RemoteException;

    /** @return the channel's own social information, or {@code null} */
    public SocialInfo getSocialInfo() throws RemoteException;

    /**
     * Called by the engine once it has added the channel, in answer to IEngine.register.
     */
    public void onRegistered() throws RemoteException;

    /**
     * The error crosses with writeString and readString, so null arrives as null.
     */
    public void onDisconnected(String error) throws RemoteException;

    public void onPeerConnected(Peer peer) throws RemoteException;

    public void onPeerDisconnected(Peer peer) throws RemoteException;

    public void onMessageReceived(MessageWrapper message) throws RemoteException;

    public void onDisseminationReceived(MessageWrapper message) throws RemoteException;

    /** Asks the channel to fill the engine's empty queue, through IEngine.fill. */
    public void preFill(int maxForwardMessages, int maxDisseminateMessages)
            throws RemoteException;

    /**
     * This is the receiving side of the binder. DESCRIPTOR must be identical in every process that
     * uses this interface.
     */
    public static abstract class Stub extends Binder implements IChannel {
        /**
         * asInterface looks the local interface up by this string, and enforceInterface checks it
         * against the token Proxy.data writes first; a mismatch makes onTransact throw
         * SecurityException instead of calling the channel.
         */
        private static final String DESCRIPTOR = "ro.landerex.acs.hyccups.opportunistic.IChannel";

        public Stub() {
            // Registers this Stub under DESCRIPTOR, which lets queryLocalInterface in asInterface
            // return it without a Proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process the local Stub is returned directly. Otherwise calls go through
         * the Parcel-based Proxy.
         */
        public static IChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IChannel) {
                return (IChannel) iin;
            }
            // A binder whose local interface is missing or is not an IChannel is wrapped, so every
            // call to it is parcelled.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The descriptor query carries no interface token, so it is answered before
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The codes run without gaps from TRANSACTION_getName to TRANSACTION_preFill, so this
            // range test admits exactly this interface's calls; a new method needs the next code
            // and a new upper bound here, and other codes go to Binder's own handling.
            if (code < TRANSACTION_getName || code > TRANSACTION_preFill) {
                return super.onTransact(code, data, reply, flags);
            }

            // Reads past the token Proxy.data wrote; the arguments follow it, so this must come
            // before any read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getName: {
                    String _result = this.getName();
                    // Proxy reads the exception status first and the value after it, so this order
                    // is required.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getInterests: {
                    List<String> _result = this.getInterests();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getSocialInfo: {
                    SocialInfo _result = this.getSocialInfo();
                    reply.writeNoException();
                    // A null result crosses as null.
                    reply.writeTypedObject(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Calls without a result read their arguments, call the channel and share the
                // empty reply below.
                case TRANSACTION_onRegistered:
                    this.onRegistered();
                    break;
                case TRANSACTION_onDisconnected:
                    this.onDisconnected(data.readString());
                    break;
                case TRANSACTION_onPeerConnected:
                    this.onPeerConnected(data.readTypedObject(Peer.CREATOR));
                    break;
                case TRANSACTION_onPeerDisconnected:
                    this.onPeerDisconnected(data.readTypedObject(Peer.CREATOR));
                    break;
                case TRANSACTION_onMessageReceived:
                    this.onMessageReceived(data.readTypedObject(MessageWrapper.CREATOR));
                    break;
                case TRANSACTION_onDisseminationReceived:
                    this.onDisseminationReceived(data.readTypedObject(MessageWrapper.CREATOR));
                    break;
                case TRANSACTION_preFill:
                    // Java evaluates arguments left to right, so the first readInt is the forward
                    // limit, in the order Proxy.preFill wrote them, as BinderTest checks with
                    // preFill(2, 3).
                    this.preFill(data.readInt(), data.readInt());
                    break;
            }
            // The reply holds only the no-exception marker that Proxy.call reads.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side: each method builds a Parcel, transacts it on the remote binder and reads
         * the reply in the order onTransact wrote it.
         */
        private static class Proxy implements IChannel {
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
             * Starts a call's data with the interface token.
             */
            private Parcel data() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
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
                    // Rethrows an exception the remote Stub wrote in place of writeNoException;
                    // otherwise the reply is positioned at the result.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // The caller never receives the reply on failure, so it is recycled here; on
                    // success the caller owns it.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The data is recycled on every path, so a caller must not use it after this
                    // call.
                    data.recycle();
                }
            }

            /**
             * A null parcelable crosses as null.
             */
            private void call(int code, Parcelable argument) throws RemoteException {
                Parcel _data = data();
                // writeTypedObject writes a presence marker before the object, which
                // readTypedObject in onTransact reads back with the type's CREATOR.
                _data.writeTypedObject(argument, 0);
                call(code, _data).recycle();
            }

            @Override
            public String getName() throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getName, data());
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public List<String> getInterests() throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getInterests, data());
                try {
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public SocialInfo getSocialInfo() throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_getSocialInfo, data());
                try {
                    // Pairs with writeTypedObject in onTransact; a channel without social info
                    // gives null here, as BinderTest checks.
                    return _reply.readTypedObject(SocialInfo.CREATOR);
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void onRegistered() throws RemoteException {
                call(Stub.TRANSACTION_onRegistered, data()).recycle();
            }

            @Override
            public void onDisconnected(String error) throws RemoteException {
                Parcel _data = data();
                _data.writeString(error);
                call(Stub.TRANSACTION_onDisconnected, _data).recycle();
            }

            @Override
            public void onPeerConnected(Peer peer) throws RemoteException {
                call(Stub.TRANSACTION_onPeerConnected, peer);
            }

            @Override
            public void onPeerDisconnected(Peer peer) throws RemoteException {
                call(Stub.TRANSACTION_onPeerDisconnected, peer);
            }

            @Override
            public void onMessageReceived(MessageWrapper message) throws RemoteException {
                call(Stub.TRANSACTION_onMessageReceived, message);
            }

            @Override
            public void onDisseminationReceived(MessageWrapper message) throws RemoteException {
                call(Stub.TRANSACTION_onDisseminationReceived, message);
            }

            @Override
            public void preFill(int maxForwardMessages, int maxDisseminateMessages)
                    throws RemoteException {
                Parcel _data = data();
                // Written in the order onTransact reads them: forward limit, then dissemination
                // limit.
                _data.writeInt(maxForwardMessages);
                _data.writeInt(maxDisseminateMessages);
                call(Stub.TRANSACTION_preFill, _data).recycle();
            }
        }

        /**
         * The codes must be equal in Stub and Proxy, or onTransact will not recognise the call.
         */
        static final int TRANSACTION_getName = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getInterests = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getSocialInfo = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onRegistered = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onDisconnected = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onPeerConnected = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onPeerDisconnected = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onMessageReceived = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onDisseminationReceived = FIRST_CALL_TRANSACTION + 8;
        /**
         * The highest code, which bounds the range test in onTransact.
         */
        static final int TRANSACTION_preFill = FIRST_CALL_TRANSACTION + 9;
    }
}
