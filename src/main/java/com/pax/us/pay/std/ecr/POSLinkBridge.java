/*
 * A Binder contract with two string calls, init and doTrans. A service subclasses Stub and
 * implements both, and onTransact unpacks incoming transactions and calls them. A client turns an
 * IBinder into this interface through asInterface. Inside the same process that yields the local
 * object; otherwise it yields a Proxy that packs each call into a Parcel. Stub and Proxy must
 * agree on the descriptor string and on the codes: 1 for init and 2 for doTrans.
 */
package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface POSLinkBridge extends IInterface
{
  String doTrans(String jsonStr) throws RemoteException;

  String init() throws RemoteException;

  public static abstract class Stub extends Binder implements POSLinkBridge
  {
    public Stub()
    {
      attachInterface(this, "com.pax.us.pay.std.ecr.POSLinkBridge");
    }

    public static POSLinkBridge asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      // queryLocalInterface returns the object only when the binder lives in this process, so
      // calls there skip marshalling.
      IInterface localInterface = obj.queryLocalInterface("com.pax.us.pay.std.ecr.POSLinkBridge");
      if ((localInterface != null) && ((localInterface instanceof POSLinkBridge)))
        return (POSLinkBridge)localInterface;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    {
      try
      {
        switch (code)
        {
        // Unknown codes go to Binder's default handling. The INTERFACE_TRANSACTION case falls out
        // of the switch to the descriptor reply below.
        default:
          return super.onTransact(code, data, reply, flags);
        case 1:
          // Checks the token that the proxy wrote with writeInterfaceToken; a mismatch throws
          // SecurityException.
          data.enforceInterface("com.pax.us.pay.std.ecr.POSLinkBridge");
          String initResult = init();
          // The no-exception header must come before the result, because the proxy's readException
          // consumes it before readString.
          reply.writeNoException();
          reply.writeString(initResult);
          return true;
        case 2:
          data.enforceInterface("com.pax.us.pay.std.ecr.POSLinkBridge");
          String request = data.readString();
          String transResult = doTrans(request);
          reply.writeNoException();
          reply.writeString(transResult);
          return true;
        case IBinder.INTERFACE_TRANSACTION:
        }
        reply.writeString("com.pax.us.pay.std.ecr.POSLinkBridge");
        return true;
      }
      catch (Throwable thrown)
      {
        throw rethrow(thrown);
      }
    }

    // Rethrows any throwable (including checked RemoteException) without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
      // The cast to T is erased, so the original throwable propagates unchanged. The
      // RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
    }

    private static class Proxy implements POSLinkBridge
    {
      private IBinder remote;

      Proxy(IBinder binder)
      {
        this.remote = binder;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public String doTrans(String jsonStr)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.pax.us.pay.std.ecr.POSLinkBridge");
            data.writeString(jsonStr);
            // Flag 0 makes this a two-way call that waits for the reply parcel.
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readString();
          }
          finally
          {
            // Recycled in finally, so the pooled parcels go back even when the transaction or the
            // read fails.
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }

      public String init()
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.pax.us.pay.std.ecr.POSLinkBridge");
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
    }
  }
}
