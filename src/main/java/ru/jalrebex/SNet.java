/*
 * Sends a command and its data as a form POST to ServerAddr on a background thread, and lets
 * callers poll for the reply by an integer query ID. StartServerQuery prefixes the data with a
 * random key and a value computed from it. StartServerQueryF reserves a slot in queries and starts
 * a thread that writes the response text into that slot. Callers poll AnswerEnable, then read with
 * ReadAnswer or GetAnswer; GetAnswer and ClearQuery free the slot for reuse. Each worker thread
 * touches only the ServerQuery object it captured, never the list.
 */
package ru.jalrebex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SNet {

	
	class ServerQuery{
		volatile int id;
		volatile String answer;
		public ServerQuery(){
			id=-1; answer=null;
		}
		public ServerQuery(int i){
			id=i; answer=null;
		}
	}
	// main URL
	public String ServerAddr=System.getProperty("panda.server", "http://games.example/panda-main.php");
	private PandaGame pandaGame;
	
	// slot index is the queryID; id==-1 marks a free slot, which is reused as a new ServerQuery
	private ArrayList<ServerQuery> queries = new ArrayList<ServerQuery>();
	/**
	 * Starts a "cnt" query with the given name, discards its query ID and returns false in every
	 * case.
	 */
	public boolean SetServer(String ServerName)
	{
	    StartServerQuery("cnt",ServerName);
	    return false;
	}

	
	/**
	 * Reuses the first slot whose id is -1, or appends a new one, so a query ID is always its list
	 * index.
	 */
	private int GetFreeID(){
		int QSize=queries.size();
		for(int i=0;i<QSize;i++){
			ServerQuery element = queries.get(i);
		  if (element.id==-1){
			  queries.set(i, new ServerQuery(i));	// a given-up query's late answer stays in the old one
		      return i;
		  }
		}
		queries.add(new ServerQuery(QSize));
		return queries.size()-1;
	}
	
	private void ReleaseID(int i){
		ServerQuery element = queries.get(i);
		element.id=-1; element.answer=null;
	}
	
	public boolean AnswerEnable(int id)
	{
		ServerQuery element = queries.get(id);
		return (element.answer!=null);
	}
	public String ReadAnswer(int id)
	{
		ServerQuery element = queries.get(id);
		return element.answer;
	}
	/**
	 * Marks the slot free as it returns the answer, so call this only once AnswerEnable is true.
	 */
	public String GetAnswer(int id)
	{ServerQuery element = queries.get(id);
		element.id=-1;
		return element.answer;
	}
	public void ClearQuery(int id)
	{ServerQuery element = queries.get(id);
	 element.id=-1;
	}
	
	
	public int StartServerQuery(String command,String data)
	// returns queryID
	{
		// generating key
		if (data.equals("")) data=""+(int)(100000*Math.random()); // for commands without data
	    int key=(int)(1000*Math.random());
	    int sum=0;
	    int len=data.length();
	    for(int i=0;i<len;i++) sum+=data.charAt(i);
	    sum=sum%1000;
	    // For example, data "ab" gives sum 195; with key 2 the secret is 1560+1170+10+9+38025 =
	    // 40774, and the sent parameter is "2;40774;ab".
	    int secret=2*key*key*sum+3*key*sum+5*key+9+sum*sum;
		return StartServerQueryF(command,""+key+";"+secret+";"+data);
	}
	
	private int StartServerQueryF(final String command,final String param)
	{
		final int QueryID=GetFreeID();
		final ServerQuery query=queries.get(QueryID);
		
		Thread t = new Thread() {
			@Override
            public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(ServerAddr);
		        String result = "";
		        try {
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        	nameValuePairs.add(new BasicNameValuePair("c", command));
		        	nameValuePairs.add(new BasicNameValuePair("d", param));
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            
		        	HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();

		            // The body is decoded as windows-1251, and each line gets the platform line
		            // separator appended.
		            BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "windows-1251"));
		            StringBuilder str = new StringBuilder();
		            String line = null;
		            while ((line = in.readLine()) != null) {
		                str.append(line + System.getProperty("line.separator"));
		            }
		            in.close();
		            
		            result = str.toString();
		        } catch (ClientProtocolException e) {
		        } catch (IOException e) {
		        }
		        httpclient.getConnectionManager().shutdown();
		        
		        // A slot cleared by GetAnswer or ClearQuery drops the reply. A failed request
		        // leaves result empty, so answer becomes "" and AnswerEnable still reports true.
		        if(query.id!=-1){
		        	if(result.length()>0){
		        		// Drops the last character, which comes from the separator added after the
		        		// final line.
		        		query.answer=result.substring(0, result.length()-1);
		        	}
		            else query.answer="";
		        }
		   }
	    };
	    t.setPriority (Thread.MIN_PRIORITY+2);
	    t.start();

	    return QueryID;
	}

}
