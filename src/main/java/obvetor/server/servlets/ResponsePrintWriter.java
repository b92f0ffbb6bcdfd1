/*
 * Acts as a PrintWriter over a Response used as its byte stream, with no autoflush, and tracks
 * whether Response.getWriter may hand it out again. close without a recorded error leaves it
 * reusable and only flushes the response, so the connection stream stays open. reset, used when
 * output is discarded, marks it failed and unusable.
 */
package obvetor.server.servlets;

import obvetor.server.common.HttpStream;

import java.io.IOException;
import java.io.PrintWriter;

public class ResponsePrintWriter extends PrintWriter{
    Response resp;
    boolean closed,reusable;
    
    public ResponsePrintWriter(Response r){
        super(r,false);
        setResponse(r);
    }
    
    public void setResponse(Response r){
        resp=resp=r;
        closed=false;
        reusable=true;
    }
    
    public Response getResponse(){ return resp; }
    public HttpStream getStream(){ return resp.getStream(); }
    public void setStream(HttpStream s){ resp.setStream(s); }
    
    public boolean isReusable(){ return reusable; }
    
    public void reset(){
        try{
            closed=true;
            reusable=false;
            // Setting the error flag before super.close makes isReusable and checkError report
            // failure afterwards.
            setError();
            super.close();
        }catch(Exception e){}
    }
    
    public void close(){
        if( checkError() ) {
            reusable=false;
            super.close(); // also closes the underlying response
        } else reusable=true;
        // Any IOException from flushing is ignored here.
        try { resp.flush(); } catch(IOException e){}
        closed=true;
    }
}
