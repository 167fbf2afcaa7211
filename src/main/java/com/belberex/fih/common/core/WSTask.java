/*
 * Sends one HTTP call on a background thread and reports the result back. configure must come
 * first: it creates the QueueEntry and a weak reference to the listener, and run reads both. run
 * builds a client, sends the request chosen by the entry's HTTP method with a fixed header set,
 * and gzips any JSON body for POST and PUT. It then writes the status code and a result string
 * back into the same entry and hands that entry to the listener, if the listener still exists.
 */
package com.belberex.fih.common.core;

import android.os.Process;
import android.util.Log;

import com.belberex.utils.MyLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WSTask implements Runnable
	{
		/**
		 * Used for both the empty body and the compressed one, so the body bytes are gzip data
		 * even though this type says JSON; the Content-Encoding header tells the server.
		 */
		public static final MediaType	jsonMediaType	= MediaType.parse("application/json; charset=utf-8");

		/**
		 * Carries the call in and the result out: run trims request in place and fills response
		 * and responseCode before the listener receives this object.
		 */
		public class QueueEntry
		{
			public String					request;
			public String					requestBody;
			/**
			 * After run this holds the body text or one of the markers "ERROR", "NORESULTS" or
			 * "TIMEOUT"; "OK" is always overwritten or replaced before the listener sees it.
			 */
			public String					response;
			public boolean					useSession		= false;
			public int						httpMethod;
			public int						method;
			/**
			 * Left at 0 when no response arrives, because it is set only after execute returns.
			 */
			public int						responseCode;
			public Object					tag;

			public QueueEntry(int httpMethod, int method, String request, String requesBody, boolean useSession, Object tag)
				{
					this.httpMethod = httpMethod;
					this.method = method;
					this.request = request;
					this.requestBody = requesBody;
					this.useSession = useSession;
					this.tag = tag;
				}

			public int getHttpMethod()
				{
					return httpMethod;
				}

			public int getMethod()
				{
					return method;
				}

			public String getRequest()
				{
					return request;
				}

			public String getRequestBody()
				{
					return requestBody;
				}

			public String getResponse()
				{
					return response;
				}

			public int getResponseCode()
				{
					return responseCode;
				}

			public Object getTag()
				{
					return tag;
				}

			public boolean isUseSession()
				{
					return useSession;
				}

		}

		public QueueEntry			entry;

		public Thread				thread;

		/**
		 * A weak reference lets the listener be collected while the call is in flight; in that
		 * case the result is dropped without notice.
		 */
		public WeakReference<WSManager.WSServerListener>	listenerRef;

		/**
		 * The stream is closed before toByteArray so the gzip trailer is written; reading the
		 * bytes earlier would give a truncated archive.
		 */
		public static byte[] gzipCompress(String stringToCompress) throws IOException
			{
				byte[] input = stringToCompress.getBytes(StandardCharsets.UTF_8);

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
				gzip.write(input);
				gzip.close();

				return byteStream.toByteArray();
			}

		@Override
		public void run()
			{
				MyLog.d(MyLog.logName, "Manager add entry request: " + this.entry.request);
				MyLog.d(MyLog.logName, "Manager add entry body: " + this.entry.requestBody);

				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				Response response = null;
				try
					{
						// A task interrupted before it starts jumps to the outer catch, so no
						// request is sent and the listener is never called.
						if (Thread.interrupted())
							{
								throw new InterruptedException();
							}

						OkHttpClient client;
						// A new client is built for each task with a 30-second read timeout; other
						// timeouts keep OkHttp's defaults.
						client = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).build();

						try
							{
								// The trimmed URL is stored back, so the listener sees the string
								// that was actually sent.
								this.entry.request = this.entry.request.trim();

								if (this.entry.getHttpMethod() == WSManager.METHOD_POST) // POST
									{
										// A null or empty body is sent as zero bytes, but the gzip
										// Content-Encoding header is still added below.
										RequestBody postBody = RequestBody.create(jsonMediaType, "");

										if (this.entry.requestBody != null && !this.entry.requestBody.equals(""))
											{
												postBody = RequestBody.create(jsonMediaType, gzipCompress(this.entry.requestBody));
											}

										// The header values are read from WSManager's static
										// fields when each call is built, so changes to them apply
										// to later tasks.
										Request requestOkHttp = new Request.Builder().url(this.entry.request).post(postBody).addHeader("Content-Encoding", "gzip").addHeader("Accept-Encoding", "gzip")
												.addHeader("Content-type", "application/json").addHeader("secret", WSManager.S).addHeader("device", WSManager.DEVICE)
												.addHeader("lang", WSManager.LANG).addHeader("platform", "ANDROID").addHeader("version", WSManager.APP_VERSION).build();

										response = client.newCall(requestOkHttp).execute();

									}
								else if (this.entry.getHttpMethod() == WSManager.METHOD_GET) // GET
									{
										Request requestOkHttp = new Request.Builder().url(this.entry.request).get().addHeader("Content-Encoding", "gzip").addHeader("Accept-Encoding", "gzip").addHeader("Content-type", "application/json")
												.addHeader("secret", WSManager.S).addHeader("device", WSManager.DEVICE).addHeader("lang", WSManager.LANG).addHeader("platform", "ANDROID").addHeader("version", WSManager.APP_VERSION).build();

										response = client.newCall(requestOkHttp).execute();
									}
								else if (this.entry.getHttpMethod() == WSManager.METHOD_PUT) // PUT
									{
										RequestBody postBody = RequestBody.create(jsonMediaType, "");

										if (this.entry.requestBody != null && !this.entry.requestBody.equals(""))
											{
												postBody = RequestBody.create(jsonMediaType, gzipCompress(this.entry.requestBody));
											}

										Request requestOkHttp = new Request.Builder().url(this.entry.request).put(postBody).addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip")
												.addHeader("secret", WSManager.S).addHeader("device", WSManager.DEVICE).addHeader("lang", WSManager.LANG).addHeader("platform", "ANDROID").addHeader("version", WSManager.APP_VERSION).build();

										response = client.newCall(requestOkHttp).execute();

									}
								else if (this.entry.getHttpMethod() == WSManager.METHOD_DELETE) // DELETE
									{
										Request requestOkHttp = new Request.Builder().url(this.entry.request).delete().addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip")
												.addHeader("secret", WSManager.S).addHeader("device", WSManager.DEVICE).addHeader("lang", WSManager.LANG).addHeader("platform", "ANDROID").addHeader("version", WSManager.APP_VERSION).build();

										response = client.newCall(requestOkHttp).execute();
									}
								else
									// HEAD
									{
										// Any httpMethod value other than the four constants above
										// ends up here as a HEAD request.
										Request requestOkHttp = new Request.Builder().url(this.entry.request).head().addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip")
												.addHeader("secret", WSManager.S).addHeader("device", WSManager.DEVICE).addHeader("lang", WSManager.LANG).addHeader("platform", "ANDROID").addHeader("version", WSManager.APP_VERSION).build();

										response = client.newCall(requestOkHttp).execute();
									}

								// response is non-null here because execute either returned a
								// response or threw into the IOException handler.
								this.entry.responseCode = response.code();

								String resultContent = null;

								// For a non-2xx status the body is never read and only the marker
								// and code are reported.
								if (!response.isSuccessful())
									{
										this.entry.response = "ERROR";
									}
								else
									{
										this.entry.response = "OK";
										// Because Accept-Encoding is set by hand, OkHttp does not
										// unzip the body itself, so a gzip body is unzipped here.
										// Unlike the plain branch, this path ends every line with
										// "\n".
										if (response.header("Content-Encoding") != null && response.header("Content-Encoding").equalsIgnoreCase("gzip"))
											{
												resultContent = readStreamToString(new GZIPInputStream(new ByteArrayInputStream(response.body().bytes())));
											}
										else
											{
												resultContent = response.body().string();
											}

										// An empty body, compressed or not, is reported as
										// "NORESULTS" rather than an empty string.
										if (resultContent.equals(""))
											{
												this.entry.response = "NORESULTS";
											}
										else
											{
												this.entry.response = resultContent;
											}
									}

								MyLog.d(MyLog.logName, this.entry.response);

							}
						catch (IOException e)
							{
								// 3 is the debug log level
								if (MyLog.LEVEL == Log.DEBUG)
									e.printStackTrace();

								// Every I/O failure is reported as "TIMEOUT": a connect error, a
								// timeout, a broken gzip stream or a failed body read.
								// responseCode may already hold the status.
								this.entry.response = "TIMEOUT";
							}
						finally
							{
								// Closing in finally releases the connection whether the body was
								// read or an exception was thrown.
								if (response != null)
									{
										response.close();
									}

							}

						// The listener is called on this background thread, both after success and
						// after the failures handled above.
						WSManager.WSServerListener listener = this.listenerRef.get();
						if (listener != null)
							{
								listener.ServerEvent(this.entry);
							}

					}
				catch (InterruptedException e)
					{
						// interrupted before the request was sent: the listener is not notified
					}
				finally
					{
						// clear the interrupt flag
						Thread.interrupted();
					}

			}

		/**
		 * Lines are joined with "\n", so CR LF endings become LF and a trailing newline is always
		 * added to non-empty input; bytes are decoded with the platform default charset. A read
		 * error is thrown on, so a cut or broken body is never taken for the whole.
		 */
		public static String readStreamToString(InputStream in) throws IOException
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				StringBuilder sb = new StringBuilder();
				String line;
				try
					{
						while ((line = reader.readLine()) != null)
							{
								sb.append(line).append("\n");
							}
					}
				catch (IOException e)
					{
						e.printStackTrace();
						throw e;
					}
				finally
					{
						try
							{
								in.close();
							}
						catch (IOException e)
							{
								e.printStackTrace();
							}
					}
				return sb.toString();
			}

		/**
		 * Replaces any earlier entry and listener; call this before the task is run.
		 */
		public void configure(int httpMethod, int method, String request, String requesBody, boolean useSession, Object tag, WSManager.WSServerListener wsserverListener)
			{
				this.entry = new QueueEntry(httpMethod, method, request, requesBody, useSession, tag);
				this.listenerRef = new WeakReference<WSManager.WSServerListener>(wsserverListener);
			}

	}
