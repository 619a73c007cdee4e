/*
 * Wraps the IPS library calls in IPSLibraryCall behind one shared manager that opens HTTP and RTSP
 * connections to devices identified by MAC address. Initialization runs in two stages. First an
 * HTTPS JSON request fetches account data. Its reply then feeds ips_init, which probes ports
 * upward from 10000. Connections are made either blocking or asynchronously through
 * MakeConnection, and are cached as Connection records in a static list. Later calls reuse, delete
 * or query those records, and disconnect events clear them. A single-permit semaphore serializes
 * library calls, and every outcome is reported through the IpsHandler, so the expected order is
 * getInstance, setIpsHandler, IPS_init, connection calls, then IPS_finalize.
 */
package com.prisara.IPS;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out only one instance, and the connection list and semaphore are static, so
 * all callers share the same library session state.
 */
public class IPSManager {

    /* log on off */
    private boolean                     logOnOff                        = false;

    /* Port numbers that can be assigned*/
    private int                         sipPort                         = -1;

    /* connection status */
    public final static int             IPS_RET_OK                      =  0;
    public final static int             IPS_RET_ERROR                   = -1;
    public final static int             IPS_RET_ERROR_BIND_PORT         = -2;
    public final static int             IPS_RET_ERROR_IPS_IS_RUNNING    = -3;
    public final static int             IPS_RET_ERROR_IPS_IS_NOT_RUNNING= -4;
    /**
     * Log modes passed to ips_set_log and ips_set_sip_log; console mode is chosen when IPS_init is
     * called with its log flag on.
     */
    public final static int             IPS_LOG_MODE_NONE               = 0;
    public final static int             IPS_LOG_MODE_CONSOLE            = 1;
    public final static int             IPS_LOG_MODE_FILE               = 2;


    /**
     * Values returned by the library's connection-type query; getConnectionType maps 1 and 2 to
     * CONNECTION_TYPE_P2P and CONNECTION_TYPE_RELAY before handing them to callers.
     */
    public final static int             IPS_CONNECTION_TYPE_NONE        = 0;
    public final static int             IPS_CONNECTION_TYPE_P2P         = 1;
    public final static int             IPS_CONNECTION_TYPE_RELAY       = 2;

    /* Identity Type*/
    public final static int             IPS_S1_ID_TYPE_NONE             = 0;
    public final static int             IPS_S1_ID_TYPE_NVR              = 1;
    public final static int             IPS_S1_ID_TYPE_NETVIEWER        = 2;
    public final static int             IPS_S1_ID_TYPE_IOS              = 3;
    public final static int             IPS_S1_ID_TYPE_ANDROID          = 4;
    public final static int             IPS_S1_ID_TYPE_REMOTE_ASSIST    = 5;

    /* event */
    public final static int             IPS_EVENT_NONE                   = 0;
    public final static int             IPS_EVENT_DO_FINAL_INIT          = 1;
    public final static int             IPS_EVENT_CONNECTED              = 2;
    public final static int             IPS_EVENT_DISCONNECTED           = 3;

    /**
     * Values that can appear in the ID fields of the paired web/RTSP connect reply. An RTSP value
     * there, together with a connection index of -1, makes the paired connect move on to the next
     * port pair.
     */
    public final static int             IPS_PORT_REQUEST_TYPE_NONE      = 0;
    public final static int             IPS_PORT_REQUEST_TYPE_HTTP_HTTPS= -1;
    public final static int             IPS_PORT_REQUEST_TYPE_RTSP      = -2;
    public final static int             IPS_PORT_REQUEST_TYPE_RA        = -3;

    /**
     * Connection types reported to IpsHandler, mapped from the library's 1 and 2 by
     * getConnectionType.
     */
    public final static int             CONNECTION_TYPE_P2P            =  400;
    public final static int             CONNECTION_TYPE_RELAY          =  401;

    /**
     * Protocol selectors accepted by the connect, delete and type-query methods. BOTH asks for an
     * HTTP and RTSP pair in one library call.
     */
    public final static int             PROTOCOL_TYPE_BOTH             =  502;
    public final static int             PROTOCOL_TYPE_HTTP             =  500;
    public final static int             PROTOCOL_TYPE_RTSP             =  501;

    private static final String         VERSION                        = "IPSlib-0.57";
    /**
     * The isDebug flag of IPS_init picks this development endpoint; otherwise the release endpoint
     * below is used.
     */
    private static final String         SIP_HOST_DEV                   = "https://devsip.vendor.example:9091/NSQuery"; //development
    private static final String         SIP_HOST                       = "https://sip.vendor.example:9091/NSQuery"; //release
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static IPSManager       ips                                = null;
    /**
     * Single permit held around each library call so calls from different threads do not overlap.
     * getConnectionAsync holds it from the start of a connection attempt until the MakeConnection
     * listener answers.
     */
    static Semaphore semaphore = new Semaphore(1);
    /**
     * Address given to IPS_init; it is passed as the first argument of every ips_init attempt.
     */
    private String                  ipv4                               = "";
    /**
     * Library ID for this client, built from a random hex-style string when the account request
     * succeeds, and sent with each ips_init attempt.
     */
    private String                  clientId                           = "";
    /**
     * Cached Connection records, found by case-insensitive MAC comparison. A connection ID or port
     * of -1 means that protocol has no open connection. IPS_init and IPS_finalize replace the list
     * with an empty one, and the blocking connect path locks it while updating.
     */
    private static ArrayList<Connection> cons                             = new ArrayList<>();
    /**
     * Created by initEventCallback, started after ips_init succeeds and destroyed by IPS_finalize.
     */
    private EventCallBack event;
    /**
     * Must be set before IPS_init, because the error and success paths of initialization and
     * connection call it directly.
     */
    private IpsHandler ipsHandler ;


    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private IPSManager() {



    }

    /**
     * Returns the same instance once created, so fields such as sipPort, clientId and the handler
     * persist between callers.
     */
    public static IPSManager getInstance() {
        Log.d("IPSManager","getInstance called");
        if (ips == null) {
            ips = new IPSManager();
        }

        Log.d("IPSManager","setIpsHandler() end");
        return ips;

    }
    /**
     * Takes the semaphore around the assignment so the handler is not swapped while another caller
     * holds the permit. If the wait is interrupted, the previous handler stays in place.
     */
    public void setIpsHandler(IpsHandler _ipsHandler){
        Log.d("IPSManager","setIpsHandler() called");
        try {
            semaphore.acquire();
            ipsHandler = _ipsHandler;
            semaphore.release();
        } catch (InterruptedException e) {
            Log.d("IPSManager","setIpsHandler() error");
            e.printStackTrace();
        }

        Log.d("IPSManager","setIpsHandler() end");

    }


    ///////////////////////
//        initializing       //
///////////////////////
    public void IPS_init(String _ipAdd, final boolean _isDebug, final boolean _logOnOff) {
        // Starts each session with an empty connection cache, so entries from an earlier session
        // are no longer found by MAC.
        cons = new ArrayList<>();
        ipv4     = _ipAdd;
        logOnOff = _logOnOff;
        Log.d("IPSManager","IPS_init() called");


        // A null or empty address ends initialization at once with IPS_RET_ERROR, before any
        // request is sent.
        if((ipv4 == null) || ipv4.equals("")) {
            Log.e("IPSManager", "Initialize Param [ipAddress] error");
            ipsHandler.initializeHandler(IPS_RET_ERROR);
            return;
        }

        // The event callback must exist before the request is sent, because the success path of
        // ipsInitializeAsData starts it.
        initEventCallback();

        // Returns immediately; the result arrives later through initializeHandler from the Volley
        // listeners.
        requestAccountInfo(_isDebug, _logOnOff);

    }


    /**
     * Builds a private Volley queue for this single request and stops it in both the response and
     * the error listener. On an accepted reply it creates the client ID, optionally turns on
     * console logging, and passes the reply's Response string to ipsInitializeAsData.
     */
    private void requestAccountInfo(final boolean _isDebug, final boolean _logOnOff) {
        HttpStack stack = new HttpStack();
        final BasicNetwork network = new BasicNetwork(stack);
        // NoCache makes every initialization go to the server. The last argument sets four network
        // dispatcher threads for this queue.
        final RequestQueue mRequestQueue = new RequestQueue( new NoCache(), network, 4 );

        JSONObject data = new JSONObject();
        try {
            data.put("getCSAddressToRegisterByExtra", "YOUR_APP_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url;

        Log.d("IPSManager","Get Account info from server");
        // Starting the queue before the request is built is harmless, because nothing is
        // dispatched until add is called below.
        mRequestQueue.start();

        if(_isDebug){
            Log.d("IPSManager","Initialize dev server");
            url = SIP_HOST_DEV;
        } else {
            Log.d("IPSManager","Initialize release server");
            url = SIP_HOST ;
        }

        // Volley's JsonObjectRequest sends a POST when a JSON body is given, so the data object
        // goes out as the request body.
        final JsonObjectRequest request = new JsonObjectRequest(url, data, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("IPSManager","Get Account request received");
                // The queue is used for this one request only, so it is stopped as soon as a reply
                // arrives.
                mRequestQueue.stop();
                String resultCode ="";
                String resultMsg = "";
                String request = "";

                // getString throws at the first missing key, which leaves that field and any later
                // fields as empty strings. For example, a reply without Result_msg also leaves the
                // Response field empty.
                try {
                    resultCode = response.getString("Result_code");
                    resultMsg = response.getString("Result_msg");
                    request = response.getString("Response");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("IPSManager","resultCode : "+resultCode);
                Log.d("IPSManager","resultMsg : "+resultMsg);
                Log.d("IPSManager","response : "+request);

                // The reply is accepted on code 200 or 208, or on message OK whatever the code is.
                // For example, code "500" with message "OK" still goes on to ips_init.
                if(resultCode.equals("200") || resultCode.equals("208") || resultMsg.equals("OK")) {

                    Log.d("IPSManager","try Initialize");

                    // Builds a 12-character string from characters picked at random out of list,
                    // then turns it into an ANDROID-type library ID that becomes clientId.
                    String list = "0123456789ABCDEF";
                    StringBuffer sb = new StringBuffer(12);
                    for (int i = 0; i < 12; i++){
                        sb.append(list.charAt(new Random().nextInt(13)));
                    }

                    clientId = ips_call_create_id(sb.toString(), IPS_S1_ID_TYPE_ANDROID);
                    Log.d("IPSManager","clientId : "+clientId);

                    // Console logging uses an empty path and size 0 for both the library log and
                    // the SIP log.
                    if(_logOnOff) {
                        Log.d("IPSManager", "IPS Log msg flag on");
                        ips_call_set_library_log(IPS_LOG_MODE_CONSOLE, "", 0);
                        ips_call_set_sip_log(IPS_LOG_MODE_CONSOLE, "", 0);
                    }

                    // The server's Response string is handed over unchanged as the encrypted data
                    // for ips_init.
                    ipsInitializeAsData(request, _isDebug);

                } else {
                    Log.e("IPSManager", "SIP server could not found the mac address");
                    // Also reached when the reply could not be parsed, since the code and message
                    // then stay empty.
                    ipsHandler.initializeHandler(IPS_RET_ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the queue is stopped and initialization reports
                // IPS_RET_ERROR.
                mRequestQueue.stop();
                Log.e("IPSManager","Get Account request send error");
                ipsHandler.initializeHandler(IPS_RET_ERROR);
            }
        });

        Log.d("IPSManager","Get Account request send");
        // The request runs on Volley's network threads. With this RequestQueue constructor, the
        // listeners are delivered on the main thread.
        mRequestQueue.add(request); //initiate send

    }

    /* The second Initializing ips_call_init() */
    private void ipsInitializeAsData(String _encryptedData, final boolean _isDebug){
        // Calls ips_init with the server data and client ID, starting at port 10000 and moving up
        // by one on each bind error. On success it records the port and starts event delivery; on
        // failure it passes the library's code to the handler.
        Log.d("IPSManager","IPS Initialize start");
        final String encryptedData = _encryptedData;
        final boolean isDebug = _isDebug;
        //set start port number
        int sipPortNumber = 10000;

        int retValue;
        Log.v("IPSManager", "Try port: " + sipPortNumber);

        try {
            semaphore.acquire();
            retValue = ips_call_init(encryptedData, clientId, sipPortNumber, isDebug);
            semaphore.release();
            // Only bind errors are retried, and each attempt takes the permit separately, so other
            // calls can run in between. The last port tried is 20000. For example, bind errors on
            // 10000 and 10001 followed by success on 10002 leave sipPort at 10002.
            while(retValue == IPS_RET_ERROR_BIND_PORT && sipPortNumber != 20000){
                Log.v("IPSManager", "Try port: " + sipPortNumber);
                sipPortNumber++;
                semaphore.acquire();
                retValue = ips_call_init(encryptedData, clientId, sipPortNumber, isDebug);
                semaphore.release();
            }

            // Any negative code is a failure and is forwarded to initializeHandler unchanged; zero
            // or above counts as success.
            if(retValue < IPS_RET_OK){
                /* 0: Init successfully */
                /* <0 : Init failed*/
                switch (retValue){
                    case IPS_RET_ERROR_BIND_PORT:
                        Log.e("IPSManager","IPS Initialize fail - Bind error");
                        break;
                    case IPS_RET_ERROR_IPS_IS_RUNNING:
                        Log.e("IPSManager","IPS Initialize fail - IPS is already running");
                        break;
                    case IPS_RET_ERROR:
                        Log.e("IPSManager","IPS Initialize fail - Connection error");
                        break;
                    default:
                        Log.e("IPSManager","IPS Initialize fail - Unknown Connection error");
                        break;
                }

                ipsHandler.initializeHandler(retValue);
            } else {
                // The accepted port becomes the base for the asynchronous connection port search.
                this.sipPort = sipPortNumber;

                // Event delivery starts only after the library has initialized.
                event.doRunEventCallBack();

                Log.d("IPSManager","IPS Initialize success " + retValue);
                Log.v("IPSManager", "SIP port: "+sipPort);
                ipsHandler.initializeHandler(IPS_RET_OK);

            }
        } catch (InterruptedException e) {
            // If the wait for the permit is interrupted, the exception is printed and
            // initializeHandler is not called.
            e.printStackTrace();
        }


    }

    ///////////////////////
//        finalizing       //
///////////////////////
    public void IPS_finalize() {

        // The cache is cleared even when the library finalize below is skipped.
        cons = new ArrayList<>();
        Log.d("IPSManager","IPS_finalize called");

        // Finalizes only if the permit is free at the moment of the check. While another caller
        // holds it, for example during an asynchronous connection attempt, neither the library nor
        // the event callback is shut down.
        if(semaphore.availablePermits()>0) {
            try {
                semaphore.acquire();
                ips_call_finalize();
                semaphore.release();

            } catch (InterruptedException e) {
                Log.d("IPSManager","IPS_finalize Exception");
                e.printStackTrace();
            }
            // event is null when IPS_init stopped before initEventCallback, for example on an
            // empty address.
            if(event!=null) {
                event.destroyEventCallBack();
            }
            Log.d("IPSManager","IPS_finalize end");
        }

    }


    ///////////////////////////////////////
//          Connection related        //
//   (including getting connection type, delete connection and making connection) //
/////////////////////////////////////
    public int[] getConnectionBlocking(String _mac, int _protocolType) {
        // Result array is {status, httpPort, rtspPort}; a protocol that was not requested gets -1,
        // and every failure fills all three slots with IPS_RET_ERROR. When the requested
        // connection is already cached, the handler is also called before returning.
        int[] returnInfo = new int[3];
        Connection conTemp =null;

        // An entry for this MAC that already holds the requested protocol is reported at once.
        // Otherwise the matching entry is kept for reuse, and if several entries match, the last
        // one wins.
        for(int i=0;i<cons.size();i++) {
            //상태값 찾아서
            //상태값이 false 일 경우는 그냥 둠
            if (cons.get(i).getMac().toUpperCase().equals(_mac.toUpperCase())){
                //true인 경우는 다시 한번 내부에서 타입 확인
                //타입도 확인해서 같으니까 리턴
                if (_protocolType == PROTOCOL_TYPE_HTTP && cons.get(i).getHttpConnectionID() != -1 ) {
                    int conType = getConnectionType(_mac,_protocolType);
                    ipsHandler.makeConnectionHandler(IPS_RET_OK, cons.get(i).getHttpPort(), _protocolType, conType);

                    returnInfo[0] = IPS_RET_OK;
                    returnInfo[1] = cons.get(i).getHttpPort();
                    returnInfo[2] = -1;

                    return returnInfo;
                } else if (_protocolType == PROTOCOL_TYPE_RTSP && cons.get(i).getRtspConnectionID() != -1) {
                    int conType = getConnectionType(_mac,_protocolType);
                    ipsHandler.makeConnectionHandler(IPS_RET_OK, cons.get(i).getRtspPort(), _protocolType, conType);

                    returnInfo[0] = IPS_RET_OK;
                    returnInfo[1] = -1;
                    returnInfo[2] = cons.get(i).getRtspPort();

                    return returnInfo;
                } else if (_protocolType == PROTOCOL_TYPE_BOTH && cons.get(i).getHttpConnectionID() != -1 && cons.get(i).getRtspConnectionID() != -1) {
                    int conTypeHttp = getConnectionType(_mac, PROTOCOL_TYPE_HTTP);
                    int conTypeRtsp = getConnectionType(_mac, PROTOCOL_TYPE_RTSP);

                    ipsHandler.makeConnectionBothHandler(IPS_RET_OK, cons.get(i).getHttpPort(), cons.get(i).getRtspPort(), conTypeHttp, conTypeRtsp);

                    returnInfo[0] = IPS_RET_OK;
                    returnInfo[1] = cons.get(i).getHttpPort();
                    returnInfo[2] = cons.get(i).getRtspPort();

                    return returnInfo;
                } else {
                    conTemp = cons.get(i);
                }

            } //mac
        } //////for

        // A new record is added to cons only after the library reports a successful connection.
        if(conTemp == null){
            conTemp = new Connection(_mac);

        }
        //false일 경우와 true인데 타입이 다를경우는 냅둠
        //create id
        if(conTemp.getTargetID().equals("")){
            String uuid = ips_call_create_id(_mac, IPS_S1_ID_TYPE_NVR);
            conTemp.setTargetID(uuid);
        }

        // Connection ports are searched upward from here.
        int portNumber = 10000; /* default Webserver port number */

        // The BOTH path asks for HTTP and RTSP together. The HTTP port starts at 10000 and the
        // RTSP port starts one above it.
        if(_protocolType == PROTOCOL_TYPE_BOTH){

            // Waits for the permit without an interrupt path, and also locks cons while the list
            // is updated.
            semaphore.acquireUninterruptibly();
            synchronized (cons) {
                int gWebPortRtsp = 10001;
                // The reply is parsed as "index;httpID;rtspID". For example, "0;5;6" gives index
                // 0, HTTP ID 5 and RTSP ID 6. A reply with fewer fields or non-numeric fields
                // throws here.
                String[] hr = IPSLibraryCall.ips_connect_web_rtsp(conTemp.getTargetID(), portNumber, gWebPortRtsp).split(";");

                int connectionIdx = Integer.parseInt(hr[0]);
                int httpConID = Integer.parseInt(hr[1]);
                int rtspConID = Integer.parseInt(hr[2]);

                // Moves both ports up by two while the index is -1 and either ID carries the RTSP
                // request value, and the ports checked before the step are still below 20000. For
                // example, 10000/10001 becomes 10002/10003. The last pair tried is 20000/20001.
                while (connectionIdx == -1 && (httpConID == IPS_PORT_REQUEST_TYPE_RTSP || rtspConID == IPS_PORT_REQUEST_TYPE_RTSP) && portNumber < 20000 && gWebPortRtsp < 20000) {
                    portNumber = portNumber + 2;
                    gWebPortRtsp = gWebPortRtsp + 2;
                    hr = IPSLibraryCall.ips_connect_web_rtsp(conTemp.getTargetID(), portNumber, gWebPortRtsp).split(";");
                    connectionIdx = Integer.parseInt(hr[0]);
                    httpConID = Integer.parseInt(hr[1]);
                    rtspConID = Integer.parseInt(hr[2]);
                }

                // A non-negative index is success. indexOf finds a reused entry so it is updated
                // in place, while a new record is appended.
                if (connectionIdx >= 0) {

                    conTemp.setHttpPort(portNumber);
                    conTemp.setHttpConnectionID(httpConID);
                    conTemp.setRtspPort(gWebPortRtsp);
                    conTemp.setRtspConnectionID(rtspConID);

                    int indexTemp = cons.indexOf(conTemp);
                    if (indexTemp == -1) {
                        cons.add(conTemp);
                        indexTemp = cons.indexOf(conTemp);
                    } else {
                        cons.get(indexTemp).setHttpPort(portNumber);
                        cons.get(indexTemp).setHttpConnectionID(httpConID);
                        cons.get(indexTemp).setRtspPort(gWebPortRtsp);
                        cons.get(indexTemp).setRtspConnectionID(rtspConID);

                    }


                    returnInfo[0] = IPS_RET_OK;
                    returnInfo[1] = cons.get(indexTemp).getHttpPort();
                    returnInfo[2] = cons.get(indexTemp).getRtspPort();

                } else if (connectionIdx == IPS_RET_ERROR_IPS_IS_NOT_RUNNING) {
                    Log.e("r", "ips is not running");
                    returnInfo[0] = IPS_RET_ERROR;
                    returnInfo[1] = IPS_RET_ERROR;
                    returnInfo[2] = IPS_RET_ERROR;

                } else {
                    // Every other negative index also maps to IPS_RET_ERROR; the cases differ only
                    // in what they log.
                    switch (connectionIdx) {
                        case IPS_RET_ERROR:
                            Log.e("r", "http connection error");
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;
                            break;

                        case IPS_RET_ERROR_BIND_PORT:
                            Log.e("r", "http bind port error");
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;
                            break;

                        default:
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;
                            break;
                    }
                }




            } //synchronized
            // The permit is released after the lock on cons has been given up.
            semaphore.release();
            return returnInfo;
        }else {
            // The single-protocol path connects one port at a time, moving up by one on each bind
            // error; the last port tried is 20000.
            semaphore.acquireUninterruptibly();
            synchronized (cons) {
                String targetID = conTemp.getTargetID();
                // A non-negative value is the library's connection ID for this target and port.
                int connectionID = IPSLibraryCall.ips_connect_manual(targetID, portNumber, _protocolType);

                while (connectionID == IPS_RET_ERROR_BIND_PORT && portNumber != 20000) {
                    Log.e("r", "available port: " + portNumber);
                    portNumber++;

                    targetID = conTemp.getTargetID();
                    connectionID = IPSLibraryCall.ips_connect_manual(targetID, portNumber, _protocolType);
                }

                if (connectionID >= 0) {

                    int indexTemp =-1;

                    // Only HTTP and RTSP are stored; any other protocol value produces an
                    // all-error result array.
                    switch (_protocolType){
                        case PROTOCOL_TYPE_RTSP:
                            conTemp.setRtspPort(portNumber);
                            conTemp.setRtspConnectionID(connectionID);


                            indexTemp = cons.indexOf(conTemp);

                            if (indexTemp == -1 ) {
                                cons.add(conTemp);
                                indexTemp = cons.indexOf(conTemp);
                            } else {
                                cons.get(indexTemp).setRtspPort(portNumber);
                                cons.get(indexTemp).setRtspConnectionID(connectionID);

                            }
                            // RTSP results go in slot 2, and slot 1 is -1 because no HTTP port was
                            // requested.
                            returnInfo[0] = IPS_RET_OK;
                            returnInfo[1] = -1;
                            returnInfo[2] = cons.get(indexTemp).getRtspPort();

                            break;

                        case PROTOCOL_TYPE_HTTP:
                            conTemp.setHttpPort(portNumber);
                            conTemp.setHttpConnectionID(connectionID);

                            indexTemp = cons.indexOf(conTemp);

                            if (indexTemp == -1) {
                                cons.add(conTemp);
                                indexTemp = cons.indexOf(conTemp);
                            } else{
                                cons.get(indexTemp).setHttpPort(portNumber);
                                cons.get(indexTemp).setHttpConnectionID(connectionID);


                            }
                            // HTTP results go in slot 1, and slot 2 is -1.
                            returnInfo[0] = IPS_RET_OK;
                            returnInfo[1] = cons.get(indexTemp).getHttpPort();
                            returnInfo[2] = -1;

                            break;
                        default:
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;

                            break;
                    }



                } else if (connectionID == IPS_RET_ERROR_IPS_IS_NOT_RUNNING) {
                    Log.e("r", "ips is not running");

                    returnInfo[0] = IPS_RET_ERROR;
                    returnInfo[1] = IPS_RET_ERROR;
                    returnInfo[2] = IPS_RET_ERROR;

                } else {
                    switch (connectionID) {
                        case IPS_RET_ERROR:
                            Log.e("r", "http connection error");
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;

                            break;

                        case IPS_RET_ERROR_BIND_PORT:
                            Log.e("r", "http bind port error");
                            Log.e("r", "ips is not running");
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;

                            break;

                        default:
                            returnInfo[0] = IPS_RET_ERROR;
                            returnInfo[1] = IPS_RET_ERROR;
                            returnInfo[2] = IPS_RET_ERROR;

                            break;
                    }
                }

                semaphore.release();
                return returnInfo;
            }

        }
    }

    /**
     * Same cache lookup and target-ID steps as the blocking call, but the connection is made by
     * MakeConnection and its result comes back only through the handler. The permit stays taken
     * until MakeConnection answers.
     */
    public void getConnectionAsync(String _mac, int _protocolType){
        // The start port is one above sipPort, raised past every cached port seen before any early
        // return. For example, with sipPort 10000 and a cached entry holding HTTP 10003 and RTSP
        // 10005, the start is 10001, then 10004, then 10006. Ports of -1 never raise it.
        int connectionPort = sipPort + 1;
        Log.d("IPSManager", "Connection Async called");

        Connection conTemp =null;

        for(int i=0;i<cons.size();i++) {
            //상태값 찾아서
            //상태값이 false 일 경우는 그냥 둠
            if (cons.get(i).getMac().toUpperCase().equals(_mac.toUpperCase())) {
                  //true인 경우는 다시 한번 내부에서 타입 확인
                //타입도 확인해서 같으니까 리턴
                if (_protocolType == PROTOCOL_TYPE_HTTP && cons.get(i).getHttpConnectionID() != -1) {
                    int conType = getConnectionType(_mac,_protocolType);
                    ipsHandler.makeConnectionHandler(IPS_RET_OK, cons.get(i).getHttpPort(), _protocolType, conType);
                    return;
                } else if (_protocolType == PROTOCOL_TYPE_RTSP && cons.get(i).getRtspConnectionID() != -1) {
                    int conType = getConnectionType(_mac,_protocolType);
                    ipsHandler.makeConnectionHandler(IPS_RET_OK, cons.get(i).getRtspPort(), _protocolType, conType);
                    return;
                } else if (_protocolType == PROTOCOL_TYPE_BOTH && cons.get(i).getHttpConnectionID() != -1 && cons.get(i).getRtspConnectionID() != -1) {
                    int conTypeHttp = getConnectionType(_mac, PROTOCOL_TYPE_HTTP);
                    int conTypeRtsp = getConnectionType(_mac, PROTOCOL_TYPE_RTSP);

                    Log.d("IPSManager", "Connection  already exist " + cons.get(i).getHttpPort()+cons.get(i).getRtspPort() );
                    ipsHandler.makeConnectionBothHandler(IPS_RET_OK, cons.get(i).getHttpPort(), cons.get(i).getRtspPort(), conTypeHttp, conTypeRtsp);

                    return;

                } else {
                    conTemp = cons.get(i);
                }

            } //mac

            // This runs for every scanned entry, not just ones with the matching MAC.
            if(cons.get(i).getHttpPort()>connectionPort){
                connectionPort = cons.get(i).getHttpPort()+1;
            }

            if(cons.get(i).getRtspPort()>connectionPort){
                connectionPort = cons.get(i).getRtspPort()+1;
            }


        } //for


        // A new record is not added to cons here; MakeConnection receives both the list and the
        // record.
        if(conTemp == null){
            Log.d("IPSManager", "Create New Connection");
            conTemp = new Connection(_mac);

        }
        //false일 경우와 true인데 타입이 다를경우는 냅둠
        //create id
        if(conTemp.getTargetID().equals("")){
            String uuid = ips_call_create_id(_mac, IPS_S1_ID_TYPE_NVR);
            conTemp.setTargetID(uuid);
            Log.d("IPSManager", "Connection target Id "+uuid);
        }

        try {

            // released by the listener once the connection attempt has finished
            semaphore.acquire();

            // MakeConnection gets the shared list, the record, the start port and the protocol,
            // and reports through one of the two listener methods below.
            MakeConnection makeCon = new MakeConnection(cons, conTemp, connectionPort, _protocolType);
            makeCon.setMakeConListener(new MakeConnection.makeConListener() {
                @Override
                public void connectionResponse(int retValue, int port, int protocolType, int conType) {
                    // The permit is released before the handler runs, so handler code can call
                    // back into the manager, for example getConnectionType, without blocking on
                    // the permit.
                    semaphore.release();

                    // sipPort follows the highest port reported and wraps to 10000 at 20000 or
                    // above. For example, port 20001 resets it to 10000.
                    if(sipPort<port){
                        sipPort = port;
                    }
                    if(sipPort >=20000){
                        sipPort=10000;
                    }
                    ipsHandler.makeConnectionHandler(retValue, port, protocolType, conType);

                }

                @Override
                public void connectionResponseBoth(int retValue, int portHttp, int portRtsp, int conTypeHttp, int conTypeRtsp) {
                    semaphore.release();

                    // Both ports are considered. For example, HTTP 10006 and RTSP 10007 leave
                    // sipPort at 10007 if it was lower.
                    if(sipPort<portHttp){
                        sipPort = portHttp;
                    }

                    if(sipPort<portRtsp){
                        sipPort = portRtsp;
                    }

                    if(sipPort >=20000){
                        sipPort=10000;
                    }
                    ipsHandler.makeConnectionBothHandler(retValue, portHttp, portRtsp, conTypeHttp, conTypeRtsp);


                }
            });
            // Starts the attempt; this method returns without a result, and the permit remains
            // taken until a listener method runs.
            makeCon.runMakeConnection();
        } catch (InterruptedException e) {
            Log.e("IPSManager", "Connection lock error");
            semaphore.release();
            e.printStackTrace();
        }

    }

    /**
     * Clears the cached ID and port for the chosen protocol on every entry with this MAC, then
     * disconnects the saved IDs under the permit. The record stays in the list with its target ID,
     * so a later connect reuses it.
     */
    public int deleteConnection(String _mac, int _protocolType) {
        Log.d("IPSManager", "deleteConnection() called");
        int connectionID_http = -1;
        int connectionID_rtsp = -1;
        // Stays IPS_RET_ERROR when nothing was disconnected, for example for an unknown MAC or a
        // protocol with no open connection. When both sides are disconnected, the RTSP result is
        // returned.
        int retValue = IPS_RET_ERROR;

        // When several entries match, the IDs to disconnect come from the last one.
        for(int i=0;i<cons.size();i++) {
            if (cons.get(i).getMac().toUpperCase().equals(_mac.toUpperCase())){
                switch (_protocolType) {
                    case PROTOCOL_TYPE_HTTP:
                        connectionID_http = cons.get(i).getHttpConnectionID();
                        cons.get(i).setHttpConnectionID(-1);
                        cons.get(i).setHttpPort(-1);
                        break;
                    case PROTOCOL_TYPE_RTSP:
                        connectionID_rtsp = cons.get(i).getRtspConnectionID();
                        cons.get(i).setRtspConnectionID(-1);
                        cons.get(i).setRtspPort(-1);
                        break;
                    case PROTOCOL_TYPE_BOTH:
                        connectionID_http = cons.get(i).getHttpConnectionID();
                        connectionID_rtsp = cons.get(i).getRtspConnectionID();
                        cons.get(i).setHttpConnectionID(-1);
                        cons.get(i).setHttpPort(-1);
                        cons.get(i).setRtspConnectionID(-1);
                        cons.get(i).setRtspPort(-1);
                        break;
                    default:
                        break;
                }

            }
        }


        try {
            semaphore.acquire();
            if(connectionID_http != -1){
                Log.d("IPSManager", "HTTP disconnected "+connectionID_http);
                retValue = ips_call_disconnect(connectionID_http);
            }

            if(connectionID_rtsp != -1) {
                Log.d("IPSManager", "RTSP disconnected "+connectionID_rtsp);
                retValue = ips_call_disconnect(connectionID_rtsp);
            }
            semaphore.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
            semaphore.release();
        }

        Log.d("IPSManager", "deleteConnection() end");

        return retValue;
    }

    /**
     * Looks up the cached connection ID for the protocol and asks the library for its type,
     * returning CONNECTION_TYPE_P2P, CONNECTION_TYPE_RELAY or IPS_RET_ERROR.
     */
    public int getConnectionType(String _mac, int _protocolType){
        Log.d("IPSManager", "getConnectionType() end");
        int retValue = IPS_RET_ERROR;
        int connectionID = -1;

        for(int i=0;i<cons.size();i++) {
            if (_mac.toUpperCase().equals(cons.get(i).getMac())){
                switch (_protocolType){
                    case PROTOCOL_TYPE_HTTP:
                        connectionID = cons.get(i).getHttpConnectionID();
                        break;
                    case PROTOCOL_TYPE_RTSP:
                        connectionID = cons.get(i).getRtspConnectionID();
                        break;
                    // BOTH selects no ID, so this method returns IPS_RET_ERROR for it without
                    // calling the library.
                    case PROTOCOL_TYPE_BOTH:
                        break;
                }

            }
        }
        // With no cached ID the library is not called and the result is IPS_RET_ERROR.
        if(connectionID != -1) {
            try {
                semaphore.acquire();
                int connectionType = ips_call_get_connection_type(connectionID);
                if (connectionType == IPS_CONNECTION_TYPE_P2P) {
                    retValue = CONNECTION_TYPE_P2P;
                    Log.e("IPSManager", "getConnectionType " + _protocolType +" P2P");
                } else if (connectionType == IPS_CONNECTION_TYPE_RELAY) {
                    retValue = CONNECTION_TYPE_RELAY;
                    Log.e("IPSManager", "getConnectionType " + _protocolType +" RELAY");
                } else {
                    Log.e("IPSManager", "getConnectionType Error, Unknown Type");
                }
                semaphore.release();


            } catch (InterruptedException e) {
                e.printStackTrace();
                semaphore.release();
            }
        }
        Log.d("IPSManager", "getConnectionType() end");
        return retValue;
    }

    ////////////////
//    Event    //
////////////////
    private void initEventCallback(){

        Log.d("IPSManager", "Init Event Callback");
        // A fresh EventCallBack is created on each IPS_init. Its listener reacts only to the
        // disconnected event, where ipsRet carries the connection ID that closed.
        event = new EventCallBack();
        event.setEventListener(new EventCallBack.eventCbListener() {
            @Override
            public void eventResponse(int retValue, int ipsEvent, int ipsRet) {
                int protocolType = -1;
                String macTemp = "";
                Connection con = null;

                // 3 is IPS_EVENT_DISCONNECTED; other events leave con null, so the handler is not
                // called.
                if (ipsEvent == 3) {
                    for(int idx=0; idx < cons.size(); idx++ ) {
                        // Each entry's HTTP ID is checked before its RTSP ID. Only the matching
                        // side is cleared, so a pair keeps its other protocol open.
                        if (cons.get(idx).getHttpConnectionID() == ipsRet) {
                            Log.v("IPSManager", "HTTP disconnected");
                            cons.get(idx).setHttpPort(-1);
                            cons.get(idx).setHttpConnectionID(-1);
                            protocolType = PROTOCOL_TYPE_HTTP;


                            con = cons.get(idx);
                            macTemp = con.getMac();

                        } else if (cons.get(idx).getRtspConnectionID() == ipsRet) {
                            Log.v("IPSManager", "RTSP disconnected");
                            cons.get(idx).setRtspPort(-1);
                            cons.get(idx).setRtspConnectionID(-1);
                            protocolType = PROTOCOL_TYPE_RTSP;


                            con = cons.get(idx);
                            macTemp = con.getMac();

                        }
                    }

                }

                // The handler hears about a disconnect only when a cached entry matched and has a
                // non-empty MAC. When several entries match, it receives the last one's MAC and
                // protocol.
                if(con != null){
                    if(!macTemp.equals("")){
                        ipsHandler.getEventHandler(retValue, ipsEvent, macTemp, protocolType);
                    }
                }
            }
        });
        Log.d("IPSManager", "Init Event Callback end");
    }

    /* create an S1 id for the given mac and id type */
    private String ips_call_create_id(String _mac, int _idType){
        // Used both for this client's ID (ANDROID type) and for device target IDs (NVR type). The
        // library's string is returned as is.
        String ret = IPSLibraryCall.ips_s1_id_create(_mac, _idType);
        return ret;
    }

    /* ips_set_log */
    private int ips_call_set_library_log(int _mode, String _uri, long _maxsize){
        // Arguments are mode, log path and maximum size; initialization passes console mode, an
        // empty path and 0.
        return IPSLibraryCall.ips_set_log(_mode, _uri, _maxsize);
    }


    /* ips_set_sip_log */
    private int ips_call_set_sip_log(int _mode, String _uri, long _maxsize){
        // Same arguments as the library log, applied to the SIP log.
        return IPSLibraryCall.ips_set_sip_log(_mode, _uri, _maxsize);
    }


    /*
        encryped: data received from the "NSQuery" request.
            return >=0: Init successfully
            <0: Init failed
    */
    private int ips_call_init(String _encrypted, String _id, int _sipPort, boolean _isDebug){

        // Passes the stored IPv4 address, the server data, the client ID and the port, then a
        // fixed 1, and the debug flag converted to 1 or 0.
        int ret = IPSLibraryCall.ips_init(ipv4, _encrypted, _id, _sipPort, 1, _isDebug ? 1 : 0 );
        return ret;
    }

    /* finalize library */
    private void ips_call_finalize(){

        // Called only from IPS_finalize while the permit is held there.
        IPSLibraryCall.ips_finalize();

    }



    private int ips_call_ips_connect_manual(String _targetId, int _port , int _protocolType){

        // Returns the connection ID, or a negative code such as the bind error that drives port
        // retries.
        int ret = IPSLibraryCall.ips_connect_manual(_targetId, _port, _protocolType);
        return ret;
    }

    private String ips_call_ips_connect_http_rtsp(String _targetId, int _httpPort, int _rtspPort, int _filter, int _hashID)
    {
        // Returns the library's semicolon-separated reply unchanged.
        String res = IPSLibraryCall.ips_connect_web_rtsp(_targetId, _httpPort, _rtspPort);
        return res;
    }


    /* ips_disconnect */
    private int ips_call_disconnect(int _connectionid){
        // The result is returned to deleteConnection, which passes the last one back to its
        // caller.
        int ret = IPSLibraryCall.ips_disconnect(_connectionid);
        return ret;
    }


    /* get the connection type */
    /*
    **      Input: the connection id.
    **      Return:
        1: direct connection
        2: connected via relay
    */
    private int ips_call_get_connection_type(int _connectionid){
        // getConnectionType calls this while holding the permit and maps the result to the public
        // connection-type constants.
        int ret = IPSLibraryCall.ips_get_connection_type(_connectionid);
        return ret;
    }

    /* get event information from the library */
    private String ips_call_get_event(){
        // Returns the library's event string unchanged.
        String ret = IPSLibraryCall.ips_get_event();
        return ret;
    }


    /**
     * Callbacks for every outcome. initializeHandler gets IPS_RET_OK or a negative library code.
     * The connection handlers get the status, the port or ports, and a CONNECTION_TYPE value or
     * IPS_RET_ERROR. getEventHandler gets the event code, the device MAC and the protocol that
     * closed.
     */
    public interface IpsHandler{
        void initializeHandler(int _result);
        void makeConnectionHandler(int _result, int _port, int _protocolType, int _connectionType);
        void makeConnectionBothHandler(int _result, int _portHttp, int _portRtsp, int _conTypeHttp, int _conTypeRtsp);
        void getEventHandler(int _result, int _event, String t, int _protocolType);
    }


}
