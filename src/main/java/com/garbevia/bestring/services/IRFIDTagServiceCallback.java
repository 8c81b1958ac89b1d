/*
 * Binder plumbing for a callback interface that has no methods. asInterface returns the local
 * object when the binder lives in this process and otherwise a Proxy that can only return its
 * binder and descriptor. onTransact serves only the descriptor query, and any other code falls
 * through to Binder.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that clients of RFIDTagListService register. The service keeps the registrations
 * but has no call to make on them yet, so the interface carries no methods.
 */
public interface IRFIDTagServiceCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRFIDTagServiceCallback
	{
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.IRFIDTagServiceCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.IRFIDTagServiceCallback interface, generating a
		 * proxy if needed.
		 */
		public static IRFIDTagServiceCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// Non-null only for a Stub in this process, in which case that object is used
			// directly.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRFIDTagServiceCallback)))
			{
				return ((IRFIDTagServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		      throws RemoteException
		{
			// With no methods declared, INTERFACE_TRANSACTION is the only code served here.
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Holds only the remote binder; asBinder returns it, so the callback can be passed on or
		 * matched by its binder.
		 */
		private static class Proxy implements IRFIDTagServiceCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
		}
	}
}
