/*
 * Runs HTTP GET and POST requests in the background and lets callers track each one by an integer
 * slot number, polling for progress and results. A caller gets a slot from Register, starts a
 * request with Exec_GET or Exec_POST, then polls IsBusy, the byte counters and HasResponse before
 * reading the response fields. Each start creates an anonymous handler that builds the request and
 * an AsyncTask that executes it, reads the body and reports back through the handler. Every
 * handler callback compares the slot's waiting_id with the value captured at start, so results
 * from a cancelled or replaced request are dropped.
 */
package com.oblalor.gamesystem;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GameSystemHttpRequest {
	/**
	 * Status line, content type and body bytes of one finished request; a failed request is stored
	 * as a fresh instance with code 0, empty strings and null data.
	 */
	public class ResponseData {
		public int status_code = 0;
		public String status_msg = "";
		public String content_type = "";
		public byte[] data_ptr = null;
	}
	
	/**
	 * Per-slot state read by the polling getters; response stays null until the request finishes,
	 * fails or is started again.
	 */
	public class RequestData {
		/**
		 * Zero means idle; a positive value is the generation number of the request in flight,
		 * matched by its handler's callbacks.
		 */
		public int waiting_id = 0;
		public int bytes_loaded = 0;
		public int bytes_total = 0;
		public ResponseData response = null;
	}
	
	/**
	 * Executes the handler's request off the UI thread, filling m_responseData, then passes it to
	 * the handler in onPostExecute.
	 */
	public class GameSystemAsyncHttpTask extends AsyncTask<String, Void, String> {
		private GameSystemHttpHandler m_httpHandler = null;
		private ResponseData m_responseData = null;
		
		public GameSystemAsyncHttpTask(GameSystemHttpHandler httpHandler) {
			m_httpHandler = httpHandler;
			m_responseData = new ResponseData();
		}
		
	    @Override
		protected String doInBackground(String... params) {
	        try{
		        HttpClient httpClient = new DefaultHttpClient();
		        
		        // If the handler gives no request because its slot was cancelled or reused,
		        // execute fails and the catch below reports an error that the handler then
		        // ignores.
		        HttpResponse httpResponse = httpClient.execute(m_httpHandler.getHttpRequestMethod());
		        HttpEntity entity = httpResponse.getEntity();
		        // A reply without a body, such as 204, has no entity and gives empty data.
		        if (entity == null) entity = new ByteArrayEntity(new byte[0]);
		        String responseData;
		        
		        m_responseData.status_code = httpResponse.getStatusLine().getStatusCode();
		        m_responseData.status_msg = httpResponse.getStatusLine().getReasonPhrase();
		        m_responseData.content_type = (entity.getContentType() == null) ? "" : entity.getContentType().getValue();

		        // Get the length of the response
		        int responseLength = (int) entity.getContentLength();

		        // Unknown or empty length: read the whole entity at once
				if (responseLength <= 0) {
			        m_responseData.data_ptr = EntityUtils.toByteArray(entity);
			        responseData = new String(m_responseData.data_ptr);
			        entity.consumeContent();
				} else {
					// Read the content stream, reporting progress
					int bytes_left = responseLength;
					int bytes_loaded = 0;
					// The initial capacity is capped at 64 KiB so a large declared length does not
					// reserve the whole buffer up front.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(responseLength, 65536));
					byte[] chunk = new byte[8192];
					InputStream stream = entity.getContent();
			        do {
			        	// Reads at most bytes_left, so nothing past the declared length is taken;
			        	// for 20000 bytes the reads ask for 8192, 8192 and then 3616, though each
			        	// read may return fewer.
			        	int actual_size = stream.read(chunk, 0, Math.min(chunk.length, bytes_left));
			        	// A negative count means the stream ended before the declared length
			        	// arrived, which becomes an error through the catch below.
			        	if (actual_size < 0) {
			        		stream.close();
			        		throw new EOFException("Response ended after " + bytes_loaded + " of " + responseLength + " bytes");
			        	}
				        if (actual_size > 0) {
				        	buffer.write(chunk, 0, actual_size);
				        	bytes_loaded += actual_size;
				        	bytes_left -= actual_size;

				        	// Called on the background thread after each chunk, so the slot's
				        	// counters advance while the caller polls.
				        	m_httpHandler.onProgressChange(bytes_loaded, responseLength);
				        }
					} while (bytes_left > 0);
					stream.close();
					m_responseData.data_ptr = buffer.toByteArray();
			        responseData = new String(m_responseData.data_ptr);
			        entity.consumeContent();
				}
				return responseData;
	        } 
	        catch (Exception exception) {
	            // onError resets the slot to idle, so the onResponse that follows from
	            // onPostExecute fails the waiting_id check and the partial data is discarded.
	            Log.d("GameSystem-java", "http_request (ASYNC) doInBackground error: " + exception.toString());
	            m_httpHandler.onError();
	            return "";
	        }
		}
        
		@Override
        protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground returns, including after an error.
			m_httpHandler.onResponse(m_responseData);
		}
	}

	/**
	 * Each subclass captures a slot id and generation number; execute starts one new task per
	 * call.
	 */
	private abstract class GameSystemHttpHandler {	
		public void execute() {
			new GameSystemAsyncHttpTask(this).execute();
		}
		
		public abstract HttpUriRequest getHttpRequestMethod();
		public abstract void onProgressChange(int bytes_loaded, int bytes_total);
		public abstract void onResponse(ResponseData response);
		public abstract void onError();
	}
	
	private GameSystemActivity m_activity = null;
	private ArrayList<RequestData> m_requests = new ArrayList<RequestData>();
	/**
	 * Incremented before each use, so the first request gets generation 2 and a value of 0 never
	 * matches a live request.
	 */
	private int m_next_waiting_id = 1;
	
	public GameSystemHttpRequest(GameSystemActivity activity) {
		m_activity = activity;		
	}
	
	/**
	 * Reuses the lowest slot freed by Unregister before growing the list, so ids stay stable
	 * indexes into m_requests.
	 */
	public int Register() {
		for (int i = 0; i < m_requests.size(); i++) {
			if (m_requests.get(i) == null) {
				m_requests.set(i, new RequestData());
				return i;
			}
		}
		m_requests.add(new RequestData());
		return m_requests.size() - 1;
	}
	
	public void Unregister(int id) {
		m_requests.set(id, null);
	}
	
	public boolean IsBusy(int id) {
		return m_requests.get(id).waiting_id > 0;
	}
	
	public int GetDownloadedBytes(int id) {
		return m_requests.get(id).bytes_loaded;
	}
	
	public int GetTotalBytes(int id) {
		return m_requests.get(id).bytes_total;
	}
	
	/**
	 * The GetResponse getters below read from response and need this to be true first.
	 */
	public boolean HasResponse(int id) {
		return m_requests.get(id).response != null;
	}
	
	public byte[] GetResponseData(int id) {
		return m_requests.get(id).response.data_ptr;
	}
	
	public String GetResponseStatusMsg(int id) {
		return m_requests.get(id).response.status_msg;
	}

	public String GetResponseContentType(int id) {
		return m_requests.get(id).response.content_type;
	}
	
	public int GetResponseStatusCode(int id) {
		return m_requests.get(id).response.status_code;
	}

	public void Exec_GET(final int id, String url) {
		Log.i("GameSystem-java", "http_request GET=" + url);
		
		// A new generation makes any earlier handler still running on this slot stale: if the
		// first start took 2 and a second start takes 3, callbacks holding 2 are ignored.
		m_next_waiting_id++;
		final RequestData rq = m_requests.get(id);
		rq.waiting_id = m_next_waiting_id;
		rq.bytes_loaded = 0;
		rq.bytes_total = 0;
		rq.response = null;
		
		// Captured so the handler can tell whether the slot still belongs to this request when it
		// calls back.
		final int local_waiting_id = rq.waiting_id;
		
		new GameSystemHttpHandler() {
		    @Override
		    public HttpUriRequest getHttpRequestMethod() {
		    	HttpGet httpGet = null;
		    	RequestData rq = m_requests.get(id);
		    	// Returning null for a stale slot skips building a request that nobody will read.
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
			        try {
			        	HttpGet request = new HttpGet(url);
			        	request.setHeader("Content-type", "text/xml");
		            	httpGet = request;
			        }
			        catch (Exception exception) {
			            Log.i("GameSystem-java", "http_request GET error: " + exception.toString());
			        }
		    	}
		    	return httpGet;
		    }

			public void onProgressChange(int bytes_loaded, int bytes_total) {
				RequestData rq = m_requests.get(id);
				if (rq != null && rq.waiting_id == local_waiting_id) {
					rq.bytes_loaded = bytes_loaded;
					rq.bytes_total = bytes_total;
				}
			}
		    	    	
			@Override
			public void onResponse(ResponseData response) {
				Log.i("GameSystem-java", "http_request GET response: code=" + response.status_code + " msg=" + response.status_msg + " content_type=" + response.content_type);
				
		    	RequestData rq = m_requests.get(id);
		    	// Clearing waiting_id makes IsBusy false at the same moment the response becomes
		    	// visible to HasResponse.
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
		    		rq.waiting_id = 0;
		    		rq.response = response;
		    	}
			}

			@Override
			public void onError() {
				Log.i("GameSystem-java", "http_request GET failed!");

		    	RequestData rq = m_requests.get(id);
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
		    		rq.waiting_id = 0;
		    		// An empty response marks failure while still letting HasResponse return true,
		    		// so a poller does not wait forever.
		    		rq.response = new ResponseData();
		    	}
			}

		}.execute();
	}
	
	public void Exec_POST(final int id, String url, final String contentType, final byte[] postData, final boolean ignoreContentType) {
		Log.i("GameSystem-java", "http_request POST=" + url);
		
		m_next_waiting_id++;
		final RequestData rq = m_requests.get(id);
		rq.waiting_id = m_next_waiting_id;
		rq.bytes_loaded = 0;
		rq.bytes_total = 0;
		rq.response = null;
		
		final int local_waiting_id = rq.waiting_id;
		
		new GameSystemHttpHandler() {
		    @Override
		    public HttpUriRequest getHttpRequestMethod() {
		    	HttpPost httpPost = null;
		    	RequestData rq = m_requests.get(id);
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
			        try {
			        	HttpPost request = new HttpPost(url);
			            request.setEntity(new ByteArrayEntity(postData));
			            // With ignoreContentType set, no Content-type header is added; otherwise
			            // an empty or null type falls back to text/xml.
			            if (!ignoreContentType) {
			                if (contentType == null || contentType.isEmpty()) {
			                	request.setHeader("Content-type", "text/xml");
			                } else {
			                	request.setHeader("Content-type", contentType);
			                }
			            }
		            	httpPost = request;
			        }
			        catch (Exception exception) {
			            Log.i("GameSystem-java", "http_request POST error: " + exception.toString());
			        }
		    	}
		    	return httpPost;
		    }
		    
			public void onProgressChange(int bytes_loaded, int bytes_total) {
				RequestData rq = m_requests.get(id);
				if (rq != null && rq.waiting_id == local_waiting_id) {
					rq.bytes_loaded = bytes_loaded;
					rq.bytes_total = bytes_total;
				}
			}
			
			@Override
			public void onResponse(ResponseData response) {
		    	// Unlike the GET handler, the response is logged only when it is still current.
		    	RequestData rq = m_requests.get(id);
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
					Log.i("GameSystem-java", "http_request POST response: code=" + response.status_code + " msg=" + response.status_msg + " content_type=" + response.content_type);
		    		rq.waiting_id = 0;
		    		rq.response = response;
		    	}
			}

			@Override
			public void onError() {
		    	RequestData rq = m_requests.get(id);
		    	if (rq != null && rq.waiting_id == local_waiting_id) {
					Log.i("GameSystem-java", "http_request POST failed!");

					rq.waiting_id = 0;
		    		rq.response = new ResponseData();
		    	}
			}
			
		}.execute();
	}
	
	/**
	 * Zeroing waiting_id makes every pending callback for this slot fail its generation check, and
	 * the null response keeps HasResponse false.
	 */
	public void Cancel(int id) {
		RequestData rq = m_requests.get(id);
		rq.waiting_id = 0;
		rq.response = null;
	}
}
