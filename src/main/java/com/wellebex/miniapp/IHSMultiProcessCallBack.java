package com.wellebex.miniapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that the JS-host side uses to report an exec result back to the caller. send
 * carries a success-style flag and a string payload.
 */
public interface IHSMultiProcessCallBack
    extends IInterface
{
    static abstract class Stub extends Binder
        implements IHSMultiProcessCallBack
    {
        private static final String DESCRIPTOR = "com.wellebex.miniapp.IHSMultiProcessCallBack";
        /**
         * The only transaction code. Both processes must keep it at 1.
         */
        static final int TRANSACTION_send = 1;

        public Stub()
        {
            attachInterface(this, "com.wellebex.miniapp.IHSMultiProcessCallBack");
        }

        public static IHSMultiProcessCallBack asInterface(IBinder ibinder)
        {
            if(ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.wellebex.miniapp.IHSMultiProcessCallBack");
            if(iinterface != null && (iinterface instanceof IHSMultiProcessCallBack))
            {
                return (IHSMultiProcessCallBack) iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        /**
         * Same rule as in HSMultiProcessJSAPI: the fallback can be set once, a second call throws,
         * and null is refused with false.
         */
        public static boolean setDefaultImpl(IHSMultiProcessCallBack ihsmultiprocesscallback)
        {
            if(Proxy.sDefaultImpl != null)
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if(ihsmultiprocesscallback != null)
            {
                Proxy.sDefaultImpl = ihsmultiprocesscallback;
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

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            // Code 1598968902 is IBinder.INTERFACE_TRANSACTION and returns the descriptor. Unknown
            // codes go to Binder's default handling.
            switch(i)
            {
            case 1:
                parcel.enforceInterface("com.wellebex.miniapp.IHSMultiProcessCallBack");
                boolean flag;
                // The flag is decoded from an int, where nonzero means true, before the string,
                // matching the write order in Proxy.send.
                if(parcel.readInt() != 0)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                send(flag, parcel.readString());
                parcel1.writeNoException();
                return true;

            case 1598968902: 
                parcel1.writeString("com.wellebex.miniapp.IHSMultiProcessCallBack");
                return true;
            }
            return super.onTransact(i, parcel, parcel1, j);
        }

        /**
         * Client-side wrapper around a callback binder that lives in another process.
         */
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
                return "com.wellebex.miniapp.IHSMultiProcessCallBack";
            }

            public void send(boolean flag, String s)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.wellebex.miniapp.IHSMultiProcessCallBack");
                    int i;
                    if(flag)
                    {
                        i = 1;
                    } else
                    {
                        i = 0;
                    }
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    // If the remote does not handle the code, the call is sent to the default
                    // implementation when one is set. Otherwise readException reads the reply.
                    if(!mRemote.transact(1, parcel, parcel1, 0) && IHSMultiProcessCallBack.Stub.getDefaultImpl() != null)
                    {
                        IHSMultiProcessCallBack.Stub.getDefaultImpl().send(flag, s);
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

    /**
     * No-op callback. Its asBinder returns null, so it is not suitable for writeStrongBinder to
     * another process.
     */
    public static class Default
        implements IHSMultiProcessCallBack
    {

        public IBinder asBinder()
        {
            return null;
        }

        public void send(boolean flag, String s)
            throws RemoteException
        {
        }

        public Default()
        {
        }
    }


    public abstract void send(boolean flag, String s)
        throws RemoteException;
}
