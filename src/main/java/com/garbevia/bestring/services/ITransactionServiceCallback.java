/*
 * Defines a one-way Binder callback that carries a single int, numRemainingTransactions, from one
 * process to another. A holder of an IBinder calls Stub.asInterface to get either the local
 * implementation or a Proxy. The Proxy writes the descriptor token and the int into a Parcel, and
 * Stub.onTransact on the receiving side reads them back in that order and calls the implementer's
 * method. Both sides must agree on the descriptor string and the transaction code.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransactionServiceCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ITransactionServiceCallback
	{
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.ITransactionServiceCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.ITransactionServiceCallback interface, generating a
		 * proxy if needed.
		 */
		public static ITransactionServiceCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// A non-null local interface means the binder lives in this process, so calls go
			// straight to the object without any Parcel marshalling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITransactionServiceCallback)))
			{
				return ((ITransactionServiceCallback) iin);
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
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_numRemainingTransactions:
			{
				// Checks the interface token the Proxy wrote first; it must be read before the int
				// so the Parcel is consumed in the order it was written.
				data.enforceInterface(DESCRIPTOR);
				int numTrans = data.readInt();
				this.numRemainingTransactions(numTrans);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ITransactionServiceCallback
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

			@Override
			public void numRemainingTransactions(int numTrans) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(numTrans);
					// FLAG_ONEWAY with a null reply Parcel makes the call asynchronous: the caller
					// does not wait, and the Stub side writes no reply.
					mRemote.transact(Stub.TRANSACTION_numRemainingTransactions, _data, null,
					      android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_numRemainingTransactions = (IBinder.FIRST_CALL_TRANSACTION);
	}

	public void numRemainingTransactions(int numTrans) throws RemoteException;
}
