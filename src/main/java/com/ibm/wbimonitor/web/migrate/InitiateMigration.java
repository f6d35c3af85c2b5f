/*
 * Sends one authenticated HTTP GET to a dashboard-upgrade page on a server and returns the
 * response body as text. The target URL and login live in instance fields, set by a constructor or
 * by the setters; main fills them from command-line flags. getMigrateData builds the request from
 * those fields, adds a user-name cookie and Basic-style credentials scoped to the host and port,
 * runs it, and reads the body. A non-200 status or an I/O error is printed and rethrown as a
 * RuntimeException. If no request can be built, nothing is sent and an empty string is returned.
 */
package com.ibm.wbimonitor.web.migrate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class InitiateMigration {
    public static final String COPYRIGHT = "(C) Copyright Acme Software 2008.";
public static final Locale LOCALE_US = Locale.US;
public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
public static final String COOKIE_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
/**
 * Shared by all instances for the cookie expiry date. The US locale keeps day and month names in
 * English, and the static block sets GMT so that "z" prints GMT.
 */
public static final DateFormat cookieDateFormat =
  new SimpleDateFormat(COOKIE_DATE_PATTERN, LOCALE_US);
static {
  cookieDateFormat.setTimeZone(GMT_ZONE);
}

     String protocol = null;
     String host = null ;
     String port = "-1";
     String password = null ;
    String userID = null;
    String path = null;
    
    HttpURLConnection connection ;
    
    /**
     * Targets localhost on port 9081 with the upgrade page path and fixed credentials.
     */
    public InitiateMigration(){
        protocol = "http";
        host = "localhost";
        port = "9081";
        path = "/BusinessSpace/upgradeMonitorDashboards.jsp";
        userID = "wpsadmin";
        password = "wpsadmin";
     }
    
    /**
     * The password comes before the user ID in this signature. The path is always the upgrade
     * page; use setPath to change it.
     */
    public InitiateMigration(String protocol, String host, String port, String password, String userID){
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.password = password;
        this.userID = userID;
        this.path = "/BusinessSpace/upgradeMonitorDashboards.jsp";
 
     }
    
    private HttpClient getHttpClient(){

        return new HttpClient();
        
    }
    
    private GetMethod getHttpMethod(){
        GetMethod method = null;
        
        if(protocol != null && host != null && port != "-1" ){
            method = new GetMethod(this.protocol +"://"+this.host+":"+new Integer(this.port).toString()+this.path);    
            // Lets the client answer an authentication challenge with the credentials added in
            // setCredentials.
            method.setDoAuthentication(true);
        }

            return method;
    }
    
    /**
     * Sends only the user name in the cookie, never the password, and only when both are set.
     */
    private void setCookie(GetMethod method){
        if(userID!= null && password!= null ){
                method.getParams().setCookiePolicy("rfc2109");
                
                String authCookie = "com.ibm.wbimonitor.UserName="+userID;
                Calendar expireDate = Calendar.getInstance();
                expireDate.add(Calendar.DAY_OF_YEAR, 365);
                // Expiry is one year from the current time, formatted in GMT.
                String expires = cookieDateFormat.format(expireDate.getTime());
                authCookie = authCookie +"; expires="+expires;
                
                method.setRequestHeader("Cookie", authCookie+"; path=/");
                
        }
    
    }
    
    private void setCredentials(HttpClient client){
            if(host!= null && port!= "-1"){
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(this.userID, this.password);
                // ANY_REALM means these credentials answer a challenge from any realm at this host
                // and port.
                client.getState().setCredentials(new AuthScope(host, Integer.parseInt(port),AuthScope.ANY_REALM), credentials );
            }    
    }
    
    public String getMigrateData(){

        HttpClient client = this.getHttpClient();
        GetMethod method = this.getHttpMethod();
        
        StringBuffer response = new StringBuffer();
        if(method != null){
            // The cookie and credentials must be in place before executeMethod runs, or the first
            // request goes out without them.
            setCookie(method);
            setCredentials(client);
            
            try{
                // A status other than 200 (an error page) is a failure, like an I/O error.
                if (client.executeMethod(method) != HttpStatus.SC_OK) {
                    throw new HttpException(method.getStatusLine().toString());
                }
                
                // Decodes the body with the charset that HttpClient takes from the response
                // headers.
                InputStreamReader isr = new InputStreamReader(method.getResponseBodyAsStream(), method.getResponseCharSet());
                Reader reader = new BufferedReader(isr);
    
                int ch;
                
                // Reads one character at a time until read returns -1 at the end of the stream.
                while ((ch = reader.read()) > -1) {
                    response.append((char) ch);
                }
    
                reader.close();        
            }catch(Exception e){
                e.printStackTrace();
                // Any failure reaches the caller, so it cannot be taken for a response body.
                throw new RuntimeException(e);
            }finally {
                // Release current connection to the connection pool 
                method.releaseConnection();
              }        
            
        }
        
        return response.toString();
    }
    
    
    public void setPassword(String password){
        this.password = password;
    }
    
    
    
    public void setProtocol(String protocol){
        this.protocol = protocol;
    }
    
    public void setHost(String host){
        this.host = host;
    }
    
    public void setPort(String port){
        this.port = port;
    }
    
    public void setPath(String path){
        this.path = path;
    }
    public void setUserID(String userID){
        this.userID =userID;
    }    
    
    /**
     * Returns the token after the first match of name. A flag in the last position has no value
     * and is skipped: {"-host"} gives null, and {"-host","a","-host","b"} gives "a".
     */
    public static String getArg(String name, String[] args) {
        for (int i=0; i<args.length; i++) {
            if (name.equals(args[i])) {
                if (i<args.length-1)
                    {
                    return args[i+1];
                    }
            }
        }
        return null;
    }
    
    
    /**
     * These defaults differ from the no-argument constructor: port 9086 and user wasadmin. Every
     * value falls back to a default, so the setters always run and override the constructor's
     * values.
     */
    public static void main(String[] args){
        
       InitiateMigration migration = new InitiateMigration();
       
       String host = getArg("-host", args);
       if  (host == null) host = "localhost";
       
       String port = getArg("-port",args);
       if(port == null) port = "9086";
       
       String protocol = getArg("-protocol", args);
       if(protocol == null) protocol = "http";
       
       String path = getArg("-path", args);
       if(path ==null) path = "/BusinessSpace/upgradeMonitorDashboards.jsp";
       
       String userID = getArg("-userID", args);
       if(userID == null) userID = "wasadmin";
       
       String password = getArg("-password", args);
       if(password == null) password ="wasadmin";
       
       if(userID !=null && password !=null && protocol!=null && host!=null && port!=null ){
           migration.setUserID(userID);
           migration.setPassword(password);
           migration.setProtocol(protocol);
           migration.setHost(host);
           migration.setPort(port);
           migration.setPath(path);
           
       }else{
           System.out.println("Invalid parameters!");
       }
       
       // Any failure from the request propagates out of main as a RuntimeException, after its
       // stack trace has been printed.
       String response = migration.getMigrateData();
       
       System.out.println(response);
       
        
    }

}
