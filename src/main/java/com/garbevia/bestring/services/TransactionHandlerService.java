/*
 * Runs as a sticky background service that uploads queued encrypted transactions, stored one per
 * file in the app's private "transactions" directory, to a configured HTTP endpoint. A
 * single-thread scheduler calls processEnqueuedTransactions every minute. Each run sends up to 50
 * files when the network is GOOD_NETWORK, and deletes a file once the server's reply echoes its ID
 * with no error marker. Bound clients set login fields and register callbacks through the binder,
 * and the callbacks get the remaining count after each attempt. That count is shared by the
 * scheduler and binder threads, so it and the directory readers are synchronized.
 */
package com.garbevia.bestring.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TransactionHandlerService extends Service
{
	/**
	 * Cached queue size: reset to the file count by getNumberOfEnqueuedTransactions, lowered by
	 * one per acknowledged upload, never below zero, and reported to callbacks.
	 */
	private int numRemainingTrans = 0;

	/**
	 * Milliseconds; throttleTransactionDelay resets it to 250 and raises it to 1000 when the
	 * server's latest average CPU exceeds 80 percent.
	 */
	private int transactionDelay = 250;

	private ConfigurationManager cmManager = null;

	private EncryptionUtilities eu = null;

	private XMLParser xmlParser = null;

	private FCSLogger logger = null;

	private LoginInfo loginInfo = null;

	/**
	 * One worker thread, so scheduled upload runs never overlap; processorHandle is kept so
	 * onDestroy can cancel the repeating task.
	 */
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> processorHandle = null;

	/**
	 * Compared with GeneralUtilities.getNetworkStatus(); only GOOD_NETWORK lets a batch be sent.
	 */
	public static final int NO_NETWORK = 0;
	public static final int WIFI_GOOD = 1;
	public static final int INTERNET_GOOD = 2;
	public static final int GOOD_NETWORK = 3;

	/**
	 * Holds client callbacks across processes and drops any whose process has died.
	 */
	private final RemoteCallbackList<ITransactionServiceCallback> mCallbacks
	= new RemoteCallbackList<ITransactionServiceCallback>();

	/**
	 * Binder handed to bound clients; its methods run on binder threads, so the count goes through
	 * the synchronized directory scan.
	 */
	private final ITransactionService.Stub mBinder = new ITransactionService.Stub() 
	{
		@Override
		public int getNumberOfBatchedTransactions() 
		{
			return getNumberOfEnqueuedTransactions();
		}

		@Override
		public void setClientCode(String clientCode)
		{
			// Writes into the LoginInfo singleton obtained in onCreate.
			loginInfo.setClientCode( clientCode );
		}

		@Override
		public void setClientTable(String clientTable)
		{
			// The client table value is stored as the client name.
			loginInfo.setClientName( clientTable );
		}

		@Override
		public void setClerkID(String clerkID)
		{
			loginInfo.setClerkID( clerkID );
		}

		@Override
		public void registerCallback(ITransactionServiceCallback cb) 
		{
			// Null callbacks are ignored rather than registered.
			if (cb != null) mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(ITransactionServiceCallback cb) 
		{
			if (cb != null) mCallbacks.unregister(cb);
		}
	};

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try	
		{
			GeneralUtilities.setContext( this );

			logger = FCSLogger.getInstance();
			// Development mode 0 gives release-level logging; any other value gives verbose
			// logging.
			if( GeneralUtilities.developmentMode() == 0 )	logger.setLevel(FCSLogger.RELEASE);
			else  logger.setLevel(FCSLogger.VERBOSE);

			logger.method_caller_trace();

			cmManager = ConfigurationManager.getInstance();
			cmManager.setContext( getApplicationContext() );

			eu = new EncryptionUtilities();

			loginInfo = LoginInfo.getInstance();

			// Deletes the legacy "transactions.xml" file before the queue is read.
			cleanup();

			scheduler = Executors.newScheduledThreadPool(1);
			// The first run starts two seconds after this call, so the rest of onCreate normally
			// finishes before a batch begins.
			scheduleProcessing();

			xmlParser = XMLParser.getInstance();

			// Rewrites any transactions from the old single-file store as individual queue files,
			// so the count below includes them.
			convertOldTransFile();

			setRemainingTransactions( getNumberOfEnqueuedTransactions() );

			broadcastToCallbacks(getRemainingTransactions());
		}
		catch( Exception e )
		{
			// An exception here skips every later setup step, including the initial broadcast.
			logger.exception( null, e );
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		logger.method_entry_trace();

		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the upload schedule.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			logger.method_entry_trace();

			super.onDestroy();

			if( processorHandle != null )
			{
				// cancel(false) stops further runs but lets a batch already in progress finish.
				processorHandle.cancel( false );
			}

		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	/**
	 * Each transaction goes through decrypt, timestamp, re-encrypt, POST, and on acceptance
	 * deletion of its file; the file itself is never rewritten with the new timestamp.
	 */
	private void processEnqueuedTransactions() 
	{
		try 
		{
			logger.method_entry_trace();

			int trCount = getNumberOfEnqueuedTransactions();
			// Nothing is sent while the queue is empty or the network is not fully good; the final
			// broadcast still reports the count.
			if( trCount > 0 && GeneralUtilities.getNetworkStatus() == GOOD_NETWORK )
			{
				logger.debug( null, "Good Network" );

				ArrayList<String> encryptedTransactionStrings = getEnqueuedTransactions();
				if( encryptedTransactionStrings == null )
				{
					broadcastToCallbacks(getRemainingTransactions());
					return;
				}

				URL url = new URL(cmManager.getProperty("transactionHandlerURL"));
				// Overrides are applied in order, so a development mode beats festival mode; for
				// example, festival 1 with development 2 posts to the TESTMODE URL.
				if( GeneralUtilities.festivalMode() == 1 )
				{
					url = new URL(cmManager.getProperty("transactionHandlerURL-FESTIVAL"));
				}

				if( GeneralUtilities.developmentMode() == 1 )
				{
					url = new URL(cmManager.getProperty("transactionHandlerURL-DEVMODE"));
				}
				else if( GeneralUtilities.developmentMode() == 2 )
				{
					url = new URL(cmManager.getProperty("transactionHandlerURL-TESTMODE"));
				}


				if( encryptedTransactionStrings.size() > 0 )
				{
					logger.debug( null, "# Trans : " + encryptedTransactionStrings.size() );
					System.setProperty("http.keepAlive", "false");


					Date batchStart = new Date();
					for( String encryptedBRTransactionXMLString : encryptedTransactionStrings )
					{
						logger.debug( null, "Trans String Length : " + encryptedBRTransactionXMLString.length() );
						BestRingTransaction bt = null;
						bt = new BestRingTransaction(
								eu.decrypt( encryptedBRTransactionXMLString, 2),
								BestRingTransaction.FULL_TRANSACTION );

						String versionString = bt.getDeviceInfo().getSoftwareVersion();
						// Stamping before re-encryption means the uploaded copy carries its send
						// time, while the queued file keeps the copy without this stamp.
						bt.setTabletCurrentTimeStamp( String.valueOf( new Date().getTime() ) );
						encryptedBRTransactionXMLString = eu.encrypt( bt.toXMLString(), 2);

						int version = 0;
						if( versionString != null )
						{
							try
							{
								// Characters 8 to 12 of the version string, dots removed, form the
								// build number; for example "4.3.0" there gives 430. A shorter or
								// non-numeric string leaves version at 0.
								versionString =  versionString.substring(8, 13);
								version = Integer.parseInt( versionString.replaceAll("[.]", "").trim() );
							}
							catch(IndexOutOfBoundsException | NumberFormatException e){}
						}

						boolean isOldBuild = false;
						// Builds up to 430, including an unparsable version, use the old file name
						// without the transaction type.
						if( version <= 430 ) isOldBuild = true;

						HttpURLConnection conn = null;
						try
						{
							System.setProperty("http.keepAlive", "false");
							conn = (HttpURLConnection) url.openConnection();
							conn.setReadTimeout(20000);
							conn.setConnectTimeout(15000);
							conn.setRequestMethod("POST");
							conn.setUseCaches(false);
							conn.setDoOutput(true);
							conn.setDoInput(true);
							OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
							writer.write("transactionData=" + encryptedBRTransactionXMLString);
							writer.close();

							// A non-200 reply leaves the file queued, and it is retried on the
							// next run.
							int responseCode = conn.getResponseCode();
							if( responseCode == HttpURLConnection.HTTP_OK )
							{
								logger.debug( null, "RESPONSE CODE MESSAGE :" + conn.getResponseMessage() );

								InputStream responseStream = new BufferedInputStream(conn.getInputStream());

								BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

								String line;
								StringBuilder stringBuilder = new StringBuilder();

								while ((line = responseStreamReader.readLine()) != null) {
									stringBuilder.append(line).append("\n");
								}
								responseStreamReader.close();

								String response = stringBuilder.toString();

								logger.debug( null, "TRANSACTION HANDLER SERVER RESPONSE MESSAGE :" + response );

								if( response != null )
								{
									// The re-encrypted string is decrypted again to recover the
									// transaction ID and type needed for matching and the file
									// name.
									String brtXML = eu.decrypt(encryptedBRTransactionXMLString, 2);
									BestRingTransaction brt =  new BestRingTransaction( brtXML,
											BestRingTransaction.FULL_TRANSACTION);

									// A reply counts as an acknowledgement only if it contains
									// this transaction's ID and none of the four error markers.
									if(	(response.indexOf(brt.getTransactionID()) > -1)
											&& (response.indexOf("SERVLET EXCEPTION") == -1)
											&& (response.indexOf("ERROR: Transaction Not Logged") == -1)
											&& (response.indexOf("ERROR IN CONNECTIVITY") == -1)
											&& (response.indexOf("NOT PROCESSED") == -1)
											){							
										try 
										{
											File transDir = getFileStreamPath( "transactions" );
											File transFile = null;

											// older builds name transaction files without the transaction type
											if( isOldBuild  ) transFile = new File(transDir, brt.getTransactionID() + ".xml");
											else transFile = new File(transDir, brt.getTransactionID() + "_" + brt.getTransactionType() + ".xml");

											// The count is lowered whether or not a matching file
											// was found and deleted;
											// decrementRemainingTransactions keeps it from going
											// negative.
											if( transFile != null && transFile.exists() && transFile.getCanonicalFile().delete() )
											{
												logger.debug( null,"DELETED TRANSACTION FILE :" + brt.getTransactionID() + ".xml");
											} 

											decrementRemainingTransactions();
										} 
										catch (Exception e1) 
										{
											logger.exception(null, e1);
										}
									}
								}
							}

							conn.disconnect();
						} 
						catch (Exception e) 
						{
							logger.exception( null, e );
						}
						// Callbacks are updated after every transaction, whether it succeeded or
						// failed.
						broadcastToCallbacks(getRemainingTransactions());
						// Pauses between uploads; for example, 50 transactions add about 16.7
						// seconds of sleeps to a run. An interrupt here ends the batch through the
						// outer catch.
						Thread.sleep( 333 ); //wait 1/3 second between each write
					}
					Date batchEnd = new Date();
					logger.debug( null, "*************************************" );
					logger.debug( null, "*************************************" );
					logger.debug( null, "Batch Process Time:" + (batchEnd.getTime() - batchStart.getTime()) );
					logger.debug( null, "*************************************" );
					logger.debug( null, "*************************************" );
				}
			}
			broadcastToCallbacks(getRemainingTransactions());

		}
		catch (Exception e) 
		{
			// Every Exception is caught, because one escaping the scheduled task would cancel all
			// later runs of scheduleWithFixedDelay.
			logger.exception( null, e );
		}
	}


	/**
	 * Returns null when the directory cannot be listed. After a read failure it returns the
	 * entries read so far. It takes at most the first 50 names in File.list order, which is not
	 * guaranteed to be sorted.
	 */
	private synchronized ArrayList<String> getEnqueuedTransactions()
	{
		ArrayList<String> transactions = null;
		try 
		{
			logger.method_entry_trace();

			File transFilesDir = getFileStreamPath( "transactions" );

			String[] transFiles = transFilesDir.list();

			if( transFiles != null )
			{
				transactions = new ArrayList<String>();
				int maxTrans;
				if( transFiles.length > 50 ) maxTrans = 50;
				else maxTrans = transFiles.length;

				for( int i = 0; i < maxTrans; i++ )
				{
					String transFileName = transFiles[i];
					File transDir = getFileStreamPath( "transactions" );

					File transFile = new File(transDir,  transFileName);
					logger.debug( null,"Trans File :" + transFile );
					BufferedReader br = new BufferedReader(new FileReader(transFile));

					String line;
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					while( (line = br.readLine()) != null )
					{
						// Lines are joined without line breaks, so the stored ciphertext is read
						// back as one string.
						sb.append(line);
					}
					br.close();
					transactions.add( sb.toString() );
				}
			}
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
		return transactions;
	}

	/**
	 * Counts every entry in the directory, whatever its name. A missing directory gives 0, and the
	 * result also overwrites the cached count.
	 */
	private synchronized int getNumberOfEnqueuedTransactions()
	{
		int transactions = 0;
		try 
		{
			logger.method_entry_trace();

			File transFilesDir = getFileStreamPath( "transactions" );

			String[] transFiles = transFilesDir.list();

			if( transFiles != null )
			{
				transactions += transFiles.length;
			}
			numRemainingTrans = transactions;
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
		return transactions;
	}

	/**
	 * Reads the legacy file named by the "transFile" property and splits it into
	 * EncryptedTransaction values. Each value is decrypted and saved as its own queue file. A
	 * missing legacy file only logs a debug line.
	 */
	private synchronized void convertOldTransFile()
	{
		try
		{
			logger.method_entry_trace();

			File transFile = getFileStreamPath( cmManager.getProperty( "transFile" ) );

			BufferedReader br = new BufferedReader(new FileReader(transFile));

			String line;
			StringBuilder sb = new StringBuilder();
			while( (line = br.readLine()) != null)
			{
				sb.append( line + "\n" );
			}
			br.close();
			//now split it out into BestRingTransactions
			ArrayList<String> transactions = xmlParser.getTagValues( "EncryptedTransaction", sb.toString(), true );
			for( String oldTrans : transactions )
			{
				BestRingTransaction brt = new BestRingTransaction( eu.decrypt( oldTrans, 2), BestRingTransaction.FULL_TRANSACTION );

				writeTransactionToFile( brt );
			}
			// Deleted only after every transaction was written; if any write fails the old file
			// stays, and conversion reruns on the next create, overwriting files already produced.
			transFile.getCanonicalFile().delete();
		}
		catch( FileNotFoundException fnfe )
		{
			logger.debug( null, "No Old Transaction file." );
		}
		catch( Exception e )
		{
			logger.exception(null, e);
		}
	}

	/**
	 * Saves the encrypted XML of a transaction as ID.xml in UTF-8. Any failure is rethrown as a
	 * RuntimeException so the caller stops instead of losing the legacy file.
	 */
	private void writeTransactionToFile( BestRingTransaction t )
	{
		try 
		{
			File transDir = getFileStreamPath( "transactions" );

			// Opened in overwrite mode, so an existing file with this name is replaced, not extended.
			File localFile = new File(transDir, t.getTransactionID() + ".xml");
			logger.debug( null,"App Trans File : " + localFile);
			FileOutputStream fos;
			fos = new FileOutputStream( localFile, false );

			String trXML = t.toXMLString();
			String trEncryptedString = eu.encrypt(trXML, 2);
			logger.debug( null, "Transaction String Length : " + trEncryptedString.length() );
			byte[] transBytes = new String(trEncryptedString).getBytes( "UTF8" );
			fos.write(transBytes);
			fos.flush();
			fos.close();
		} 
		catch (Exception e) 
		{
			logger.exception(null, e);
			throw new RuntimeException(e);
		}
	}

	private synchronized void incrementRemainingTransactions()
	{
		numRemainingTrans++;
	}

	private synchronized void decrementRemainingTransactions()
	{
		// Clamped at zero so the count stays non-negative when it drops below zero.
		numRemainingTrans--;

		if( numRemainingTrans < 0 ) numRemainingTrans = 0;
	}

	private synchronized int getRemainingTransactions()
	{
		return numRemainingTrans;
	}

	private synchronized void setRemainingTransactions(int rt)
	{
		numRemainingTrans = rt;
	}

	/**
	 * Asks CloudWatch for EC2 CPUUtilization of the configured instance over the last ten minutes,
	 * in 300-second periods. Only the average of the last returned datapoint decides the delay.
	 * Every failure is logged and leaves the delay at 250.
	 */
	private void throttleTransactionDelay()
	{
		try 
		{
			logger.method_entry_trace();
			try 
			{
				transactionDelay = 250;
				AWSCredentials credentials = new BasicAWSCredentials(cmManager.getProperty("accessKey"), cmManager.getProperty("secretKey"));
				AmazonCloudWatchClient cloudWatch = new AmazonCloudWatchClient(credentials);
				Date endTime = new Date();
				Date startTime = new Date( endTime.getTime() - 10 * 60 * 1000 ); //10 minutes earlier

				String instanceId = cmManager.getProperty("instanceId");
				// Picks the instance the same way the upload URL is chosen: mode 1 uses the
				// DEVMODE id and mode 2 the TESTMODE id.
				if( GeneralUtilities.developmentMode() == 1 )
				{
					instanceId = cmManager.getProperty("instanceId-DEVMODE");
				}
				if( GeneralUtilities.developmentMode() == 2 )
				{
					instanceId = cmManager.getProperty("instanceId-TESTMODE");
				}
				List<Dimension> dimensions = new ArrayList<Dimension>();
				Dimension dim = new Dimension();
				dim.setName("InstanceId");
				dim.setValue(instanceId);
				dimensions.add(dim);
				Integer period = 300;

				List<String> statistics = new ArrayList<String>();
				statistics.add("Maximum");
				statistics.add("Average");

				GetMetricStatisticsRequest getMetricStatisticsRequest = new GetMetricStatisticsRequest();
				getMetricStatisticsRequest.setPeriod(period);
				getMetricStatisticsRequest.setStatistics(statistics);
				getMetricStatisticsRequest.setStartTime(startTime);
				getMetricStatisticsRequest.setEndTime(endTime);
				getMetricStatisticsRequest.setMetricName("CPUUtilization");
				getMetricStatisticsRequest.setNamespace("AWS/EC2");
				getMetricStatisticsRequest.setDimensions(dimensions);
				getMetricStatisticsRequest.setUnit("Percent");

				GetMetricStatisticsResult result = cloudWatch.getMetricStatistics(getMetricStatisticsRequest);
				logger.debug(null, "Metrics Label = " + result.getLabel() + " Result datapoints size " + result.getDatapoints().size());

				if( GeneralUtilities.developmentMode() > 0  )
				{
					for( Datapoint dp : result.getDatapoints() )
					{
						logger.debug( null, ":" + dp.getAverage() );
					}
				}

				if( result.getDatapoints() != null )
				{
					int dps = result.getDatapoints().size();
					if(  dps > 0 )
					{
						// Only the final element of the returned list is checked; an empty list
						// keeps the 250 ms default.
						Datapoint dp = result.getDatapoints().get(dps-1);
						if( dp.getAverage() > 80.0d  )
						{
							transactionDelay = 1000;
						}
					}
				}
				logger.debug( null, "TRANSACTION DELAY (ms) :" + transactionDelay );
			}
			catch (AmazonServiceException ase) 
			{
				logger.debug( null, "Caught an AmazonServiceException, which means the request was made " +
						" to Amazon EC2, but was rejected with an error response" +
						" for some reason.");
				logger.debug( null, "Error Message:    " + ase.getMessage());
				logger.debug( null, "HTTP Status Code: " + ase.getStatusCode());
				logger.debug( null, "AWS Error Code:   " + ase.getErrorCode());
				logger.debug( null, "Error Type:       " + ase.getErrorType());
				logger.debug( null, "Request ID:       " + ase.getRequestId());
			} 
			catch (Exception e) 
			{
				logger.exception(null, e);
			}	
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	/**
	 * beginBroadcast and finishBroadcast must pair, because RemoteCallbackList allows one
	 * broadcast at a time.
	 */
	private void broadcastToCallbacks( int numTrans )
	{
		try	
		{
			final int count = mCallbacks.beginBroadcast();
			for (int i=0; i<count; i++) 
			{
				try 
				{
					mCallbacks.getBroadcastItem(i).numRemainingTransactions( numTrans );
				} 
				catch (RemoteException e) 
				{
					// The RemoteCallbackList will take care of removing the dead object for us.
					logger.exception(null, e);
				}
			}
			mCallbacks.finishBroadcast();
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	private void cleanup()
	{
		try	
		{
			logger.method_entry_trace();

			File transFile = getFileStreamPath( "transactions.xml" );
			// A missing file just makes delete return false, so no error is logged.
			transFile.getCanonicalFile().delete();
		}
		catch( Exception e )
		{
			logger.exception( null, e );
		}
	}

	public void scheduleProcessing()
	{
		// processEnqueuedTransactions catches its own exceptions, which keeps this repeating task
		// alive.
		final Runnable processor = new Runnable() 
		{
			@Override
			public void run() 
			{
				logger.method_caller_trace();
				if( GeneralUtilities.developmentMode() == 1 )
				{
					Date now = new Date();
					logger.debug( null,"Scheduler Running :" + now.toString());
				}
				processEnqueuedTransactions(); 
			}
		};
		// The 60-second delay is counted from the end of each run, so a slow batch pushes back the
		// next one. Calling this method again would add a second task and replace the kept handle.
		processorHandle = scheduler.scheduleWithFixedDelay(processor, 2, 60, TimeUnit.SECONDS);
	}
}
