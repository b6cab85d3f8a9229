/*
 * Defines a Binder interface that carries an event name, an event body and a context id across
 * processes, in the shape of AIDL-generated code. A receiver extends Stub and implements onEvent.
 * A sender turns the receiver's IBinder into an HSMultiProcessCallSub with asInterface, getting
 * the Stub itself in the same process or a Proxy that writes the three strings into a Parcel and
 * transacts them. Stub.onTransact reads the strings back in the same order and calls onEvent, and
 * Default is a no-op implementation.
 */
package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 多进程事件订阅
 */

public interface HSMultiProcessCallSub extends IInterface{

    /**
     * 订阅回调
     * @param eventName
     * @param eventBody
     * @param lmaContextId
     * @throws RemoteException
     */
    void onEvent(String eventName,String eventBody,String lmaContextId) throws RemoteException;

    abstract class Stub extends Binder implements HSMultiProcessCallSub{
        private static final String DESCRIPTOR = "com.wellebex.miniapp.HSMultiProcessCallSub";
        static final int TRANSACTION_onEvent = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process, so asInterface skips the Proxy.
            this.attachInterface(this, "com.wellebex.miniapp.HSMultiProcessCallSub");
        }

        public static HSMultiProcessCallSub asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.wellebex.miniapp.HSMultiProcessCallSub");
                // Same-process callers reach the local object directly with no Parcel; any other
                // binder is wrapped in a Proxy.
                if(iin != null && iin instanceof HSMultiProcessCallSub) {
                    return (HSMultiProcessCallSub)iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // Answers the framework's descriptor query with the same descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.wellebex.miniapp.HSMultiProcessCallSub");
                    return true;
                case TRANSACTION_onEvent:
                    // Rejects a Parcel whose interface token differs from the one Proxy.onEvent
                    // writes; the three reads must keep the order event, body, context id.
                    data.enforceInterface("com.wellebex.miniapp.HSMultiProcessCallSub");
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.onEvent(_arg0, _arg1, _arg2);
                    // Marks the reply as free of exceptions, which Proxy.onEvent checks with
                    // readException.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements HSMultiProcessCallSub {
            private IBinder mRemote;
            /**
             * Fallback shared by every Proxy when a transaction is not handled, set through
             * Stub.setDefaultImpl.
             */
            public static HSMultiProcessCallSub sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.wellebex.miniapp.HSMultiProcessCallSub";
            }

            @Override
            public void onEvent(String event, String data, String contextId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessCallSub");
                    _data.writeString(event);
                    _data.writeString(data);
                    _data.writeString(contextId);
                    // Code 1 equals TRANSACTION_onEvent, and flags 0 make a two-way call, so the
                    // sender blocks until the remote onTransact returns.
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // A false status means the remote did not handle the code; the registered
                    // default then runs locally instead of the reply being read.
                    if(!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onEvent(event, data, contextId);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both Parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }

        /**
         * Can succeed only once: any call after a successful one throws, and a null impl returns
         * false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(HSMultiProcessCallSub impl) {
            if(Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if(impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static HSMultiProcessCallSub getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }


    class Default implements HSMultiProcessCallSub {

        /**
         * Ignores every event; asBinder returns null, so this object has no Binder.
         */
        @Override
        public void onEvent(String event, String data, String contextId) throws RemoteException {
            //空实现
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
