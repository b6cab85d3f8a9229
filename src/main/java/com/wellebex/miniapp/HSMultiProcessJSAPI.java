package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for calls into the process that hosts the mini-app JS runtime. Each method maps
 * to a fixed transaction code, and both sides must agree on the codes and argument order.
 */
public interface HSMultiProcessJSAPI extends IInterface
{
    /**
     * Receiving side. Subclass this in the serving process and hand its binder to clients. The
     * constructor registers it under DESCRIPTOR so that in-process callers get the object
     * directly.
     */
    static abstract class Stub extends Binder implements HSMultiProcessJSAPI
    {
        private static final String DESCRIPTOR = "com.wellebex.miniapp.HSMultiProcessJSAPI";
        /**
         * Transaction codes are part of the wire contract with the other process. Renumbering any
         * of them breaks peers built against the old numbering.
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
            attachInterface(this, "com.wellebex.miniapp.HSMultiProcessJSAPI");
        }

        /**
         * Returns the local object when the binder lives in this process, so calls skip parceling.
         * Otherwise it wraps the binder in a Proxy. A null binder gives null, not a proxy.
         */
        public static HSMultiProcessJSAPI asInterface(IBinder ibinder)
        {
            if(ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
            // queryLocalInterface only finds an object attached under this exact descriptor
            // string, so it must match the one used in the Stub constructor.
            if(iinterface != null && (iinterface instanceof HSMultiProcessJSAPI))
            {
                return (HSMultiProcessJSAPI) iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        /**
         * The fallback may be set only once. A second call throws even if the argument is null,
         * while a null first call returns false and leaves the slot empty for a later call.
         */
        public static boolean setDefaultImpl(HSMultiProcessJSAPI hsmultiprocessjsapi)
        {
            if(Proxy.sDefaultImpl != null)
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if(hsmultiprocessjsapi != null)
            {
                Proxy.sDefaultImpl = hsmultiprocessjsapi;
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
         * Reads the arguments in exactly the order the Proxy wrote them. Any mismatch shifts every
         * later read and mis-decodes the call.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, the descriptor query. It is answered
            // with the descriptor string and no interface check.
            if(i != 1598968902)
            {
                switch(i)
                {
                default:
                    return super.onTransact(i, parcel, parcel1, j);

                case 1:
                    // Rejects parcels whose interface token is not this descriptor, so a binder
                    // meant for another interface cannot invoke these methods.
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    // A null callback binder becomes a null callback through asInterface, so
                    // implementations of exec must accept a missing callback.
                    exec(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), com.wellebex.miniapp.IHSMultiProcessCallBack.Stub.asInterface(parcel.readStrongBinder()));
                    // writeNoException goes before any result so that the Proxy's readException
                    // consumes the header first, then the payload.
                    parcel1.writeNoException();
                    return true;

                case 2:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    enterXUIMode(parcel.readString());
                    parcel1.writeNoException();
                    return true;

                case 3:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    exitXUIMode();
                    parcel1.writeNoException();
                    return true;

                case 4:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    showPage(parcel.readString(), parcel.readString());
                    parcel1.writeNoException();
                    return true;

                case 5:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    hidePage(parcel.readString(), parcel.readString());
                    parcel1.writeNoException();
                    return true;

                case 6:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    String s = getUserInfo();
                    parcel1.writeNoException();
                    parcel1.writeString(s);
                    return true;

                case 7:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    // The boolean travels as an int: nonzero means true. This matches the 1/0
                    // written in Proxy.globaljsExecute.
                    globaljsExecute(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readString());
                    parcel1.writeNoException();
                    return true;

                case 8:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    boolean flag = globaljsisRegisterd(parcel.readString());
                    parcel1.writeNoException();
                    // Sent as 1 or 0. The Proxy treats any nonzero value as true.
                    parcel1.writeInt(flag ? 1 : 0);
                    return true;

                case 9:
                    parcel.enforceInterface("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    registerSub(parcel.readString(), com.wellebex.miniapp.HSMultiProcessCallSub.Stub.asInterface(parcel.readStrongBinder()));
                    parcel1.writeNoException();
                    return true;
                }
            } else
            {
                parcel1.writeString("com.wellebex.miniapp.HSMultiProcessJSAPI");
                return true;
            }
        }

        /**
         * Sending side used in the client process. Every call obtains two pooled Parcels and
         * recycles them in finally, including when transact throws.
         */
        private static class Proxy
            implements HSMultiProcessJSAPI
        {

            private IBinder mRemote;
            /**
             * Process-wide fallback shared by all proxies of this interface. It is consulted only
             * when transact returns false.
             */
            public static HSMultiProcessJSAPI sDefaultImpl;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void enterXUIMode(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    // A false return from transact means the remote did not handle the code, for
                    // example an older peer without it. The call then goes to the default
                    // implementation if one is set. Without one, readException runs on the empty
                    // reply.
                    if(!mRemote.transact(2, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().enterXUIMode(s);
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
             * The five strings are written in declaration order, and Stub.onTransact reads them
             * back in the same order.
             */
            public void exec(String s, String s1, String s2, String s3, String s4, IHSMultiProcessCallBack Ihsmultiprocesscallback)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    parcel.writeString(s2);
                    parcel.writeString(s3);
                    parcel.writeString(s4);
                    android.os.IBinder ibinder;
                    // A null callback is sent as a null binder so that the remote side receives
                    // null rather than a failure here.
                    if(Ihsmultiprocesscallback != null)
                    {
                        ibinder = Ihsmultiprocesscallback.asBinder();
                    } else
                    {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    if(!mRemote.transact(1, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().exec(s, s1, s2, s3, s4, Ihsmultiprocesscallback);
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
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    if(!mRemote.transact(3, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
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
                return "com.wellebex.miniapp.HSMultiProcessJSAPI";
            }

            public String getUserInfo()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                // Stays null if the remote returns a null string. The fallback path may also
                // return null.
                String s = null;
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    // When the remote does not handle the code and no default is set, execution
                    // falls through to readException and readString on an empty reply.
                    if(!mRemote.transact(6, parcel, parcel1, 0))
                    {
                        if(HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                        {
                            s = HSMultiProcessJSAPI.Stub.getDefaultImpl().getUserInfo();
                            return s;
                        }
                    }
                    parcel1.readException();
                    s = parcel1.readString();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return s;
            }

            public void globaljsExecute(String s, String s1, boolean flag, String s2)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    int i;
                    if(flag)
                    {
                        i = 1;
                    } else
                    {
                        i = 0;
                    }
                    parcel.writeInt(i);
                    parcel.writeString(s2);
                    if(!mRemote.transact(7, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().globaljsExecute(s, s1, flag, s2);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean globaljsisRegisterd(String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                // Defaults to false, which is the result when the reply int is 0.
                boolean flag = false;
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    IBinder ibinder = mRemote;
                    if(!ibinder.transact(8, parcel, parcel1, 0))
                    {
                        if(HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                        {
                            flag = HSMultiProcessJSAPI.Stub.getDefaultImpl().globaljsisRegisterd(s);
                            return flag;
                        }
                    }
                    parcel1.readException();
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

            public void hidePage(String s, String s1)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    if(!mRemote.transact(5, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().hidePage(s, s1);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void registerSub(String s, HSMultiProcessCallSub Ihsmultiprocesscallsub)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    android.os.IBinder ibinder;
                    if(Ihsmultiprocesscallsub != null)
                    {
                        ibinder = Ihsmultiprocesscallsub.asBinder();
                    } else
                    {
                        ibinder = null;
                    }
                    parcel.writeStrongBinder(ibinder);
                    if(!mRemote.transact(9, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().registerSub(s, Ihsmultiprocesscallsub);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void showPage(String s, String s1)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.HSMultiProcessJSAPI");
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    if(!mRemote.transact(4, parcel, parcel1, 0) && HSMultiProcessJSAPI.Stub.getDefaultImpl() != null)
                    {
                        HSMultiProcessJSAPI.Stub.getDefaultImpl().showPage(s, s1);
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
             * Holds the remote binder, which asBinder returns so that the proxy can be sent on to
             * another process.
             */
            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

    /**
     * No-op implementation. Void calls do nothing, getUserInfo returns null, and
     * globaljsisRegisterd returns false. Its asBinder is null, so it cannot be passed across
     * processes.
     */
    public static class Default
        implements HSMultiProcessJSAPI
    {

        public IBinder asBinder()
        {
            return null;
        }

        public void enterXUIMode(String s)
            throws RemoteException
        {
        }

        public void exec(String s, String s1, String s2, String s3, String s4, IHSMultiProcessCallBack Ihsmultiprocesscallback)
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

        public void globaljsExecute(String s, String s1, boolean flag, String s2)
            throws RemoteException
        {
        }

        public boolean globaljsisRegisterd(String s)
            throws RemoteException
        {
            return false;
        }

        public void hidePage(String s, String s1)
            throws RemoteException
        {
        }

        public void registerSub(String s, HSMultiProcessCallSub Ihsmultiprocesscallsub)
            throws RemoteException
        {
        }

        public void showPage(String s, String s1)
            throws RemoteException
        {
        }

        public Default()
        {
        }
    }


    public abstract void enterXUIMode(String s)
        throws RemoteException;

    public abstract void exec(String s, String s1, String s2, String s3, String s4, IHSMultiProcessCallBack Ihsmultiprocesscallback)
        throws RemoteException;

    public abstract void exitXUIMode()
        throws RemoteException;

    public abstract String getUserInfo()
        throws RemoteException;

    public abstract void globaljsExecute(String s, String s1, boolean flag, String s2)
        throws RemoteException;

    public abstract boolean globaljsisRegisterd(String s)
        throws RemoteException;

    public abstract void hidePage(String s, String s1)
        throws RemoteException;

    public abstract void registerSub(String s, HSMultiProcessCallSub Ihsmultiprocesscallsub)
        throws RemoteException;

    public abstract void showPage(String s, String s1)
        throws RemoteException;
}
