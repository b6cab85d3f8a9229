/*
 * Carries a single result, a boolean and a string, across processes over Binder. Proxy writes the
 * token, the boolean as an int and then the string; Stub reads them in that order and calls send.
 * It is the type of exec's callback argument in HSMultiProcessJSAPI, whose Stub converts the
 * received binder through asInterface here. asInterface, the once-only fallback slot and the
 * do-nothing Default follow the same rules as in HSMultiProcessJSAPI.
 */
package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHSMultiProcessCallBack
    extends IInterface
{
    static abstract class Stub extends Binder
        implements IHSMultiProcessCallBack
    {
        /**
         * Token checked by enforceInterface before send's arguments are read; a request carrying a
         * different token is rejected with an exception.
         */
        private static final String DESCRIPTOR = "com.wellebex.miniapp.IHSMultiProcessCallBack";
        static final int TRANSACTION_send = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local Stub is returned as itself, and anything else is
         * wrapped in a new Proxy; exec's Stub relies on the null case when no callback was sent.
         */
        public static IHSMultiProcessCallBack asInterface(IBinder ibinder)
        {
            if(ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof IHSMultiProcessCallBack))
            {
                return (IHSMultiProcessCallBack) iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        /**
         * Same once-only rule as the other interface's slot: null is refused with false, and a
         * second non-null set throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IHSMultiProcessCallBack impl)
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

        public static IHSMultiProcessCallBack getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // IBinder.INTERFACE_TRANSACTION returns the descriptor. Unknown
            // codes go to Binder's default handling.
            switch(code)
            {
            case TRANSACTION_send:
                data.enforceInterface(DESCRIPTOR);
                boolean flag;
                // The flag arrives as an int that Proxy writes as 1 or 0; any nonzero value counts
                // as true, and it must be read before the string because that is the order it was
                // written in.
                if(data.readInt() != 0)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                send(flag, data.readString());
                reply.writeNoException();
                return true;

            case IBinder.INTERFACE_TRANSACTION: 
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy
            implements IHSMultiProcessCallBack
        {

            private IBinder mRemote;
            public static IHSMultiProcessCallBack sDefaultImpl;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Blocks until the receiver's send returns, because flags 0 makes the call two-way; it
             * falls back to the installed default only when transact reports the code as not
             * handled.
             */
            public void send(boolean flag, String result)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    int i;
                    if(flag)
                    {
                        i = 1;
                    } else
                    {
                        i = 0;
                    }
                    parcel.writeInt(i);
                    parcel.writeString(result);
                    if(!mRemote.transact(TRANSACTION_send, parcel, parcel1, 0) && IHSMultiProcessCallBack.Stub.getDefaultImpl() != null)
                    {
                        IHSMultiProcessCallBack.Stub.getDefaultImpl().send(flag, result);
                        return;
                    }
                    parcel1.readException();
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

    public static class Default
        implements IHSMultiProcessCallBack
    {

        public IBinder asBinder()
        {
            return null;
        }

        public void send(boolean flag, String result)
            throws RemoteException
        {
        }

        public Default()
        {
        }
    }


    public abstract void send(boolean flag, String result)
        throws RemoteException;
}
