/*
 * Sends one HTTP request on a background thread and delivers the response text to a listener
 * through an Android Handler. A NetTask holds the listener and the request settings; each run
 * method hands those settings to a NetRunnable and chooses which Handler the result is posted to.
 * NetRunnable builds the query string, writes any form-encoded POST body, reads the reply, stores
 * any Set-Cookie headers through Global, and posts a ResultRunnable. On any exception it posts a
 * JSON error object with code "-1" instead, so the listener gets a string in both cases.
 */
package com.zenletec.shuoshuo;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NetTask {
	
	/**
	 * Called with the decoded response body on success, or with the error JSON on failure, always
	 * on the thread of mHandler.
	 */
	onResultListener mOnResultListener;
	Map<String, String> mUrlParam ;
	Map<String, String> mPostParam ;
	String mUrl;
	boolean mIsPost;
	
	public interface onResultListener
	{
		public void onResult(String result);
	}
	
	/**
	 * Carries the result from the network thread to mHandler's thread, so the listener runs there
	 * and never on the worker thread.
	 */
	class ResultRunnable implements Runnable
	{
		ResultRunnable(String result)
		{
			this.result = result;
		}
		private String result;
		
		public void run()
		{
			mOnResultListener.onResult(result);
		}
		
		
	}
	
	class NetRunnable implements Runnable
	{
		/**
		 * These assignments go to NetRunnable's own fields, which hide the outer NetTask fields of
		 * the same names; run() reads only these.
		 */
		NetRunnable(String url, boolean is_post, Map<String, String> url_param, Map<String, String> post_param)
		{
			mUrl = url;
			mUrlParam = url_param;
			mPostParam = post_param;
			mIsPost = is_post;
		}
		String mUrl ;
		Map<String, String> mUrlParam ;
		Map<String, String> mPostParam ;
		boolean mIsPost;
		
		@Override
		public void run()
		{
			String error_msg = "";
			HttpURLConnection urlConnection = null;
			try
			{
				URL url;

				String strUrl = mUrl;
				strUrl += "?";
				if(mUrlParam != null && mUrlParam.size()>0)
				{
					Iterator<Map.Entry<String, String>> it = mUrlParam.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, String> entry = it.next();
						strUrl += URLEncoder.encode(entry.getKey(), "utf-8");
						strUrl += "=";
						strUrl += URLEncoder.encode(entry.getValue(), "utf-8");
						strUrl += "&";
					}
				}
				strUrl += "version=";
				strUrl += URLEncoder.encode("2.0", "utf-8");
				strUrl += "&";
				strUrl += "channel_id=";
				strUrl += URLEncoder.encode("91", "utf-8");
				url = new URL(strUrl );
				urlConnection = (HttpURLConnection)url.openConnection(); 
				urlConnection.setDoInput(true);   
				urlConnection.setDoOutput(mIsPost);
				urlConnection.setRequestMethod(mIsPost?"POST":"GET");
				urlConnection.setConnectTimeout(10000);  
				urlConnection.setReadTimeout(10000);
				urlConnection.setUseCaches(false); 
				urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Charset", "utf-8");  
				// The cookie header is sent only when Global already holds a non-empty cookie
				// string.
				if(Global.GetCookieString().length()>0)
				{
					urlConnection.setRequestProperty("cookie", Global.GetCookieString());
				}
				urlConnection.connect();
				// The body can be written after connect(), because the connection accepts output
				// once setDoOutput(true) is set.
				if(mIsPost)
				{
					DataOutputStream dop = new DataOutputStream(urlConnection.getOutputStream());  

					if(mPostParam!=null && mPostParam.size()>0)
					{
						String content = "";
						int i = 0;
						Iterator<Map.Entry<String, String>> it = mPostParam.entrySet().iterator();
						while(it.hasNext())
						{
							Map.Entry<String, String> entry = it.next();
							content += URLEncoder.encode(entry.getKey(), "utf-8");
							content += "=";
							content += URLEncoder.encode(entry.getValue(), "utf-8");
							// A pair is followed by "&" only if it is not the last one. With
							// {content: "hi", plate: "x"} the body is "content=hi&plate=x", in the
							// map's iteration order.
							if(i< mPostParam.size()-1)
							{
							
							content += "&";
							}
							++i;
						}
						dop.writeBytes(content);
					}
					dop.flush();  
					dop.close();  
				}

				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				String result = "";
				String readLine = "";
				// Lines are joined without their line breaks, so a multi-line reply reaches the
				// listener as a single line.
				while ((readLine = bufferedReader.readLine()) != null) {
					result += readLine;
				}
				bufferedReader.close();
				// 保存服务器返回的 Cookie
				int i=1;
				// Header indexes are scanned from 1 until getHeaderFieldKey returns null. Each
				// Set-Cookie header is merged into Global and saved as it is found.
				while(true)
				{
					String key = urlConnection.getHeaderFieldKey(i);
					if(key == null)
					{
						break;
					}
					if(key.equalsIgnoreCase("Set-Cookie"))
					{
						String cookie = urlConnection.getHeaderField(i);
						
						Global.ProcessCookieString(cookie);
						
						Global.saveCookie();
					}
					++i;
				}
				urlConnection.disconnect();
				
				// The whole body is URL-decoded, so "+" in the reply becomes a space and %xx
				// sequences become characters.
				mHandler.post(new ResultRunnable(URLDecoder.decode(result, "utf-8"))) ;
				return ;
			}
			catch(MalformedURLException e)
			{
				Log.e("lcp", e.getMessage());
				error_msg = "网址错误";
			} 
			catch(SocketTimeoutException e)
			{
				e.printStackTrace();
				Log.e("lcp", e.getMessage());
				error_msg = "网络请求超时";
			}
			catch (IOException e) 
			{  
				e.printStackTrace();
				Log.e("lcp", e.getMessage());
				error_msg = "网络发生错误";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e("lcp", e.getMessage());
				error_msg = "网络发生错误";
			}
			// Only the failure path reaches this point, because the success path returns after
			// disconnecting.
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
			try
			{
				// Error result in the form {"code":"-1","msg":...}, with msg set by whichever
				// catch block ran.
				JSONObject jo = new JSONObject();
				jo.put("code", "-1");
				jo.put("msg", error_msg);
				mHandler.post(new ResultRunnable(jo.toString()));
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Only stores the settings; nothing is sent until one of the run methods is called.
	 */
	NetTask(onResultListener listen, String url, boolean is_post, Map<String, String> url_param, Map<String, String> post_param)
	{
		mOnResultListener = listen;
		mUrl = url;
		mUrlParam = url_param;
		mPostParam = post_param;
		mIsPost = is_post;
	}
	Handler mHandler;
	/**
	 * new Handler() binds to the calling thread's Looper. This method must therefore be called on
	 * a thread that has one, such as the UI thread, or the Handler constructor throws.
	 */
	void run()
	{
		mHandler = new Handler();
		Thread th = new Thread(new NetRunnable(mUrl, mIsPost, mUrlParam, mPostParam));
		th.start();
	}
	
	void run(Handler handler)
	{
		mHandler = handler;
		Thread th = new Thread(new NetRunnable(mUrl, mIsPost, mUrlParam, mPostParam));
		th.start();
	}
	
	/**
	 * Blocks the caller for the whole request, up to the 10-second connect and read timeouts. The
	 * result is still posted to the handler, so the listener runs later even when the caller is
	 * that handler's own thread.
	 */
	void runInCurrentThread(Handler ui_thread_handler)
	{
		mHandler = ui_thread_handler;
		new NetRunnable(mUrl, mIsPost, mUrlParam, mPostParam).run();
	}

}
