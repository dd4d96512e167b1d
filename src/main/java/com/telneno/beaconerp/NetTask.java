/*
 * Posts form-encoded name/value pairs in the background to RegisterActivity.strERPIP + "exra/" +
 * action with Apache HttpClient. It returns the response body on HTTP 200 and "err" for any other
 * status or exception.
 */
package com.telneno.beaconerp;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetTask extends AsyncTask<String, Void, String> {
    HttpClient httpclient;
    String url = RegisterActivity.strERPIP + "exra";

    public NetTask(HttpClient httpclient, String action) {
        this.httpclient = httpclient;
        if (url != null) {
            url = url + "/" + action;
            Log.e("", url);
        }

    }

    @Override
    protected String doInBackground(String... params) {
        String response_str = "err";
        HttpParams httpParameters = new BasicHttpParams();
        // Connection timeout 3000 ms and socket read timeout 5000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        try {
            HttpPost httppost = new HttpPost(url);
            httppost.setParams(httpParameters);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // params alternate name and value: ("a", "1", "b", "2") becomes a=1&b=2. A null or
            // odd-length array adds no pairs, but the empty form is still posted.
            if (params != null && params.length % 2 == 0) {
                for (int i = 0; i < params.length; i++) {
                    String name = params[i];
                    i++;
                    String value = params[i];
                    nameValuePairs.add(new BasicNameValuePair(name, value));
                }
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            HttpResponse response = httpclient.execute(httppost);
            // Any other status leaves the result "err".
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response_str = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response_str = "err";
        }
        return response_str;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
