/*
 * Carries nine mini-app calls across a process boundary over Android Binder. Proxy, on the calling
 * side, writes the interface token and each argument into a Parcel, sends it under a fixed
 * transaction code, and reads back a status marker and any result. Stub, on the serving side,
 * checks the token, reads the arguments in the same order and dispatches to the abstract methods.
 * asInterface returns the local object when caller and service share a process, and a Proxy
 * otherwise. Default does nothing, and one fallback implementation can be installed once for Proxy
 * to use when the remote side does not handle a code.
 */
package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HSMultiProcessJSAPI extends IInterface
{
    /**
     * Base class for the serving side: a subclass implements the nine abstract methods, and the
     * instance is handed out as an IBinder whose incoming transactions onTransact decodes.
     */
    static abstract class Stub extends Binder implements HSMultiProcessJSAPI
    {
        /**
         * Interface token written first into every request and checked by enforceInterface before
         * any argument is read; it also keys queryLocalInterface, so both sides must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.wellebex.miniapp.HSMultiProcessJSAPI";
        /**
         * Codes 1 to 9 identify each call; Proxy and onTransact must agree on them, so renumbering
         * one side alone sends a call to the wrong method or to super.onTransact.
         */
        static final int TRANSACTION_enterXUIMode = 2;
        static final int TRANSACTION_exec = 1;
        static final int TRANSACTION_exitXUIMode = 3;
        static final int TRANSACTION_getUserInfo = 6;
        static final int TRANSACTION_globaljsExecute = 7;
        static final int TRANSACTION_globaljsisRegisterd = 8;
        static final int TRANSACTION_hidePage = 5;
        static final int TRANSACTION_registerSub = 9;
        static final int TRANSACTION_showPage = 4;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface on the same
            // binder return it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder received from elsewhere into a usable interface: null stays null, an
         * in-process Stub is returned as itself so calls skip parceling, and any other binder is
         * wrapped in a new Proxy.
         */
        public static HSMultiProcessJSAPI asInterface(IBinder ibinder)
        {
            if(ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof HSMultiProcessJSAPI))
            {
                return (HSMultiProcessJSAPI) iinterface;
            } else
            {
                // A fresh Proxy is created on every call; no wrapper is cached for a given binder.
                return new Proxy(ibinder);
            }
        }

        /**
         * Installs the one process-wide fallback that Proxy uses when transact returns false. A
         * null argument leaves the slot empty and returns false; once a non-null one is set, any
         * later call throws, even with the same object.
         */
        public static boolean setDefaultImpl(HSMultiProcessJSAPI impl)
        {
            if(Proxy.sDefaultImpl != null)
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if(impl != null)
            {
                Proxy.sDefaultImpl = impl;
                return true;
            } else
            {
                return false;
            }
        }

        public static HSMultiProcessJSAPI getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Decodes one incoming call. For each known code the arguments are read in exactly the
         * order the Proxy wrote them, the method runs, and writeNoException is written before any
         * result so the caller's readException finds the status first.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // IBinder.INTERFACE_TRANSACTION is the descriptor query. It is answered
            // with the descriptor string and no interface check.
            if(code != IBinder.INTERFACE_TRANSACTION)
            {
                switch(code)
                {
                default:
                    // Codes outside 1 to 9, other than INTERFACE_TRANSACTION, are left to Binder,
                    // which handles its own system codes and otherwise reports the code as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);

                case TRANSACTION_exec:
                    data.enforceInterface(DESCRIPTOR);
                    // Five strings and then a binder: appId, action, callbackId, arguments,
                    // pageId, then the callback. A null binder becomes a null callback through
                    // asInterface, and a binder from another process becomes an
                    // IHSMultiProcessCallBack proxy.
                    exec(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), com.wellebex.miniapp.IHSMultiProcessCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case TRANSACTION_enterXUIMode:
                    data.enforceInterface(DESCRIPTOR);
                    enterXUIMode(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_exitXUIMode:
                    data.enforceInterface(DESCRIPTOR);
                    exitXUIMode();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_showPage:
                    data.enforceInterface(DESCRIPTOR);
                    showPage(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_hidePage:
                    data.enforceInterface(DESCRIPTOR);
                    hidePage(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getUserInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // The result is written after writeNoException; a null string is written as
                    // null and reaches the caller as null.
                    String s = getUserInfo();
                    reply.writeNoException();
                    reply.writeString(s);
                    return true;

                case TRANSACTION_globaljsExecute:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any nonzero value reads as true; Java
                    // evaluates the arguments left to right, so node, params, the flag and
                    // callbackId come off the Parcel in the order written.
                    globaljsExecute(data.readString(), data.readString(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_globaljsisRegisterd:
                    data.enforceInterface(DESCRIPTOR);
                    boolean flag = globaljsisRegisterd(data.readString());
                    reply.writeNoException();
                    // Sent as 1 for true and 0 for false, matching the nonzero test in
                    // Proxy.globaljsisRegisterd.
                    reply.writeInt(flag ? 1 : 0);
                    return true;

                case TRANSACTION_registerSub:
                    data.enforceInterface(DESCRIPTOR);
                    // The subscriber arrives as a strong binder after appId and is converted
                    // through HSMultiProcessCallSub.Stub.asInterface before registerSub runs.
                    registerSub(data.readString(), com.wellebex.miniapp.HSMultiProcessCallSub.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            } else
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client-side implementation that forwards each call to a remote binder. Each method
         * obtains a request Parcel and a reply Parcel, marshals the arguments and transacts with
         * flags 0, so the caller waits for the reply. Both Parcels are recycled in finally,
         * whether the call returns, falls back or throws.
         */
        private static class Proxy
            implements HSMultiProcessJSAPI
        {

            private IBinder mRemote;
            /**
             * Shared by every Proxy in the process; in this file it is set only through
             * Stub.setDefaultImpl and read through getDefaultImpl.
             */
            public static HSMultiProcessJSAPI sDefaultImpl;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void enterXUIMode(String appId)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(appId);
                    // transact returns false when the remote did not handle this code. Only then,
                    // and only if a fallback is installed, is the call repeated on the fallback,
                    // and the unused reply is then not read.
                    if(!mRemote.transact(TRANSACTION_enterXUIMode, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().enterXUIMode(appId);
                        return;
                    }
                    // Reads the status marker the service wrote first; if the service reported an
                    // exception, it is rethrown here in the calling process.
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void exec(String appId, String action, String callbackId, String arguments, String pageId, IHSMultiProcessCallBack callback)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(appId);
                    parcel.writeString(action);
                    parcel.writeString(callbackId);
                    parcel.writeString(arguments);
                    parcel.writeString(pageId);
                    android.os.IBinder ibinder;
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null callback.
                    if(callback != null)
                    {
                        ibinder = callback.asBinder();
                    } else
                    {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    if(!mRemote.transact(TRANSACTION_exec, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().exec(appId, action, callbackId, arguments, pageId, callback);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void exitXUIMode()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if(!mRemote.transact(TRANSACTION_exitXUIMode, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().exitXUIMode();
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public String getUserInfo()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                String s = null;
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if(!mRemote.transact(TRANSACTION_getUserInfo, parcel, parcel1, 0))
                    {
                        // The same fallback test as in the other methods, written in nested form:
                        // with no fallback installed, control drops through to read the reply as
                        // usual.
                        if(HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                        {
                            s = HSMultiProcessJSAPI.Stub.getDefaultImpl().getUserInfo();
                            return s;
                        }
                    }
                    parcel1.readException();
                    // Read only after readException, mirroring the Stub, which writes the result
                    // after writeNoException.
                    s = parcel1.readString();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return s;
            }

            public void globaljsExecute(String node, String params, boolean persist, String callbackId)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(node);
                    parcel.writeString(params);
                    int i;
                    // Encoded as 1 or 0 for the int that the Stub tests with != 0.
                    if(persist)
                    {
                        i = 1;
                    } else
                    {
                        i = 0;
                    }
                    parcel.writeInt(i);
                    parcel.writeString(callbackId);
                    if(!mRemote.transact(TRANSACTION_globaljsExecute, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().globaljsExecute(node, params, persist, callbackId);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean globaljsisRegisterd(String node)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(node);
                    IBinder ibinder = mRemote;
                    if(!ibinder.transact(TRANSACTION_globaljsisRegisterd, parcel, parcel1, 0))
                    {
                        if(HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                        {
                            flag = HSMultiProcessJSAPI.Stub.getDefaultImpl().globaljsisRegisterd(node);
                            return flag;
                        }
                    }
                    parcel1.readException();
                    // Any nonzero int gives true; the Stub writes 1 or 0, so a reply of 1 yields
                    // true and 0 leaves the initial false.
                    int i = parcel1.readInt();
                    if(i != 0)
                    {
                        flag = true;
                    }
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return flag;
            }

            public void hidePage(String appId, String pageId)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(appId);
                    parcel.writeString(pageId);
                    if(!mRemote.transact(TRANSACTION_hidePage, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().hidePage(appId, pageId);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void registerSub(String appId, HSMultiProcessCallSub sub)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(appId);
                    android.os.IBinder ibinder;
                    if(sub != null)
                    {
                        ibinder = sub.asBinder();
                    } else
                    {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    if(!mRemote.transact(TRANSACTION_registerSub, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().registerSub(appId, sub);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void showPage(String appId, String pageId)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(appId);
                    parcel.writeString(pageId);
                    if(!mRemote.transact(TRANSACTION_showPage, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().showPage(appId, pageId);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Reachable only through asInterface, since Proxy is private; the binder is kept as
             * given and is what asBinder returns.
             */
            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

    /**
     * Do-nothing implementation: void calls return at once, getUserInfo gives null,
     * globaljsisRegisterd gives false, and asBinder gives null, so it carries no transport.
     * Passing it to setDefaultImpl turns codes a remote does not handle into no-ops.
     */
    public static class Default
        implements HSMultiProcessJSAPI
    {

        public IBinder asBinder()
        {
            return null;
        }

        public void enterXUIMode(String appId)
            throws RemoteException
        {
        }

        public void exec(String appId, String action, String callbackId, String arguments, String pageId, IHSMultiProcessCallBack callback)
            throws RemoteException
        {
        }

        public void exitXUIMode()
            throws RemoteException
        {
        }

        public String getUserInfo()
            throws RemoteException
        {
            return null;
        }

        public void globaljsExecute(String node, String params, boolean persist, String callbackId)
            throws RemoteException
        {
        }

        public boolean globaljsisRegisterd(String node)
            throws RemoteException
        {
            return false;
        }

        public void hidePage(String appId, String pageId)
            throws RemoteException
        {
        }

        public void registerSub(String appId, HSMultiProcessCallSub sub)
            throws RemoteException
        {
        }

        public void showPage(String appId, String pageId)
            throws RemoteException
        {
        }

        public Default()
        {
        }
    }


    /**
     * When invoked on a Proxy, each operation is a Binder call and may throw RemoteException if
     * the remote process is gone or the transaction fails.
     */
    public abstract void enterXUIMode(String appId)
        throws RemoteException;

    public abstract void exec(String appId, String action, String callbackId, String arguments, String pageId, IHSMultiProcessCallBack callback)
        throws RemoteException;

    public abstract void exitXUIMode()
        throws RemoteException;

    public abstract String getUserInfo()
        throws RemoteException;

    public abstract void globaljsExecute(String node, String params, boolean persist, String callbackId)
        throws RemoteException;

    public abstract boolean globaljsisRegisterd(String node)
        throws RemoteException;

    public abstract void hidePage(String appId, String pageId)
        throws RemoteException;

    public abstract void registerSub(String appId, HSMultiProcessCallSub sub)
        throws RemoteException;

    public abstract void showPage(String appId, String pageId)
        throws RemoteException;
}
