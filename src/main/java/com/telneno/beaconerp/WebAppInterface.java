/*
 * Exposes methods that JavaScript in a web page can call through the JavascriptInterface
 * annotation: showToast shows a short toast, and showX and showDialog open a ConfirmDialog whose
 * buttons POST to RegisterActivity.strERPIP followed by "exra/" and the given action. All dialog
 * paths share one lazily built Volley queue, mQueue, and the Activity passed to the constructor,
 * which serves as context for dialogs, toasts and the queue. On an "ok" reply the handlers call
 * WebActivity.go(); on any other reply or a network error they toast a fixed message and close the
 * dialog. onDestroy cancels every queued request.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import view.ConfirmDialog;

public class WebAppInterface extends Activity {
	/**
	 * Host activity given to the constructor; it is the context for dialogs, toasts and the Volley
	 * queue, and showDialog finishes it after a successful request.
	 */
	Activity mContext;
    /**
     * Created on first use by showX or showDialog and reused by every later request, so onDestroy
     * can cancel them all in one call.
     */
    RequestQueue mQueue;

    /** Instantiate the interface and set the context */
    public WebAppInterface(Activity activity) {
        mContext = activity;        
    }
    
    /**
     * Opens a confirm dialog with message before: ok posts type=1 and notOk posts type=2 to the
     * action endpoint, and a null or empty action makes both do nothing. For example params
     * ("a","b") gives p = [null, null, "a", "b"] until a button fills slots 0 and 1.
     */
    @JavascriptInterface
    public void showX(String before,String action, final String... params) {
    	// slots 0 and 1 hold the "type" key and value, the rest are the caller's params
    	String[] p=new String[2+params.length];
    	// Copy shifted by two, so params[0] lands in p[2] and params[1] in p[3].
    	for (int i=2;i<2+params.length;i++) p[i]=params[i-2];
    	
		// Built here, before the dialog exists, so the ok handler, which adds to the queue without
		// a null check, always finds it.
		if (mQueue==null) mQueue=Volley.newRequestQueue(mContext);
    	
    	ConfirmDialog dialog=new ConfirmDialog(mContext,before) {
    		// Captured so the Volley callbacks, which are anonymous classes of their own, can
    		// close this dialog.
    		final ConfirmDialog self=this;
        	final String[] params;
    		{
    			// The instance initializer stores the outer array p in a field that shadows the
    			// method's params for all code inside this dialog.
    			params=p;
    		}
    		@Override
    		public void ok(Activity context) {
    			// Slots 0 and 1 are rewritten on every click, so the shared array reflects the
    			// last button pressed; the request body itself comes from getParams below.
    			params[0]="type";
    			params[1]="1";
    			if (action!=null && !action.isEmpty()) {
    				// Disabled before sending so a second tap cannot queue a duplicate request
    				// while this one is in flight.
    				ok.setEnabled(false);
	    			StringRequest postRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP+"exra/"+action,
		    				   new Response.Listener<String>()
		    				   {
		    				      @Override
		    				      public void onResponse(String response) {
		    				    	  // Only the exact body "ok" counts as success; anything else,
		    				    	  // such as "OK" or "ok" with trailing whitespace, takes the
		    				    	  // failure branch.
		    				    	  if(response.equals("ok")){
		    				    		  WebActivity.go();
		    				    		  self.cancel();
		    				    	  }else{
		    				    		      Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				    		      System.out.println(response);
		    				    		      self.cancel();
		    				    	  }
		    				      }
		    				   },
		    				   new Response.ErrorListener()
		    				   {
		    				        @Override
		    				        public void onErrorResponse(VolleyError error) {
		    				        	Log.d( "onErrorResponse", "onErrorResponse" + error.getMessage() );
		    				        	Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				        	self.cancel();
		    				        }
		    				   }
		    				) {
	    					@Override
					        protected Map<String, String> getParams() throws AuthFailureError {
	    					    Map<String, String> params = new HashMap<String,String>();
	    					    params.put("type", "1");

	    					    return params;
					        }						        
		    				};
	    			mQueue.add(postRequest);
    			}
    		}
    		@Override
    		public void notOk(Activity context) {
    			params[0]="type";
    			params[1]="2";
    			if (action!=null && !action.isEmpty()) {
    				ok.setEnabled(false);
    				if (mQueue==null) mQueue=Volley.newRequestQueue(mContext);
	    			StringRequest postRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP+"exra/"+action,
		    				   new Response.Listener<String>()
		    				   {
		    				      @Override
		    				      public void onResponse(String response) {
		    				    	  if(response.equals("ok")){
		    				    		  self.cancel();
		    				    		  WebActivity.go();
		    				    	  }else{
		    				    		      Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				    		      System.out.println(response);
		    				    		      self.cancel();
		    				    	  }
		    				      }
		    				   },
		    				   new Response.ErrorListener()
		    				   {
		    				        @Override
		    				        public void onErrorResponse(VolleyError error) {
		    				        	Log.d( "onErrorResponse", "onErrorResponse" + error.getMessage() );
		    				        	Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				        	self.cancel();
		    				        }
		    				   }
		    				) {
	    					@Override
					        protected Map<String, String> getParams() throws AuthFailureError {
	    					    Map<String, String> params = new HashMap<String,String>();
	    					    params.put("type", "2");
	    					    return params;
					        }						        
		    				};
	    			mQueue.add(postRequest);
    			}
    		}    		
    	};
    	// Relabels the dialog's cancel button with a fixed string before the dialog is shown.
    	dialog.cancel.setText("\u5254\u9000");
    	dialog.show();
    }
    
    /**
     * Opens a confirm dialog whose ok posts the caller's params to the action endpoint as
     * key/value pairs; on success it finishes the host activity instead of only closing the
     * dialog.
     */
    @JavascriptInterface
    public void showDialog(String before,String action,final String... params) {
    	ConfirmDialog dialog=new ConfirmDialog(mContext,before) {
    		final ConfirmDialog self=this;
        	final String[] args;
    		{
    			// The field holds the same vararg array reference, so getParams can still read it
    			// after this method has returned.
    			args=params;
    		}
    		@Override
    		public void ok(Activity context) {
    			if (action!=null && !action.isEmpty()) {
    				ok.setEnabled(false);
    				// Unlike showX, the queue is created here, at the first click.
    				if (mQueue==null) mQueue=Volley.newRequestQueue(mContext);
	    			StringRequest postRequest = new StringRequest(Request.Method.POST, RegisterActivity.strERPIP+"exra/"+action,
		    				   new Response.Listener<String>()
		    				   {
		    				      @Override
		    				      public void onResponse(String response) {
		    				    	  if(response.equals("ok")){
		    				    		  WebActivity.go();
		    				    		  mContext.finish();
		    				    	  }else{
		    				    		      Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				    		      self.cancel();
		    				    	  }
		    				      }
		    				   },
		    				   new Response.ErrorListener()
		    				   {
		    				        @Override
		    				        public void onErrorResponse(VolleyError error) {
		    				        	Log.d( "onErrorResponse", "onErrorResponse" + error.getMessage() );
		    				        	Toast.makeText(mContext, "\u5be9\u6838\u5931\u6557", Toast.LENGTH_SHORT).show();
		    				        	self.cancel();
		    				        }
		    				   }
		    				) {
	    					@Override
					        protected Map<String, String> getParams() throws AuthFailureError {
	    					    Map<String, String> params = new HashMap<String,String>();
	    					    // args come as key/value pairs
	    					    if (args==null) return params;
	    					    // An odd count would leave a key without a value, so the body is
	    					    // sent empty instead: ("a","b","c") posts no fields.
	    					    if (args.length%2!=0) return params;
	    					    for (int i=0;i<args.length;i++) {
		    					    // The pre-increment consumes the value, so each pass reads one
		    					    // pair: ("a","x y") gives {a="x y"}. A repeated key keeps its
		    					    // last value.
		    					    params.put(args[i],args[++i]);
	    					    }

	    					    return params;
					        }						        
		    				};
	    			mQueue.add(postRequest);
    			}
    		}
    	};
    	dialog.show();
    }
    
    @JavascriptInterface
    public void showToast(final String toast) {
        // Shows any text passed from page script for the short toast duration.
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onDestroy() {
    	// Null when no dialog has ever sent a request, so there is nothing to cancel.
    	if(mQueue!=null) {
	    	mQueue.cancelAll(new RequestQueue.RequestFilter() {
	 
				@Override
				public boolean apply(Request<?> request) {
					// Matching every request cancels all pending ones, so no response callback is
					// delivered for them after the activity is gone.
					return true;
				}
	    	});
    	}
    	super.onDestroy();
    }
}
