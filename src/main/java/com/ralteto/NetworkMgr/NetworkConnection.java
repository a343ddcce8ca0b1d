/*
 * Manages one peer link as three sockets: a short-lived socket performs the first connect
 * handshake to get a session token, then a send socket and a receive socket each redo the
 * handshake with that token. Outgoing messages go either straight through the send socket on the
 * caller's thread or through a looper-based send thread. Callers that wait for a reply register a
 * query in a lock-guarded list, and incoming replies are matched against it by message id. A
 * second thread keeps issuing long-poll "wait" requests on the receive socket and hands each
 * returned message or reply to the shared PeerMsgHandler. Socket events and errors are passed on
 * to every registered NetworkConnectionCallbacks listener under a separate lock.
 */
package com.ralteto.NetworkMgr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ralteto.NetworkMgr.Protobuf.Msgs;
import com.ralteto.NetworkMgr.exceptions.InvalidWaitReplyException;
import com.ralteto.NetworkMgr.exceptions.MessageException;
import com.ralteto.NetworkMgr.exceptions.NoConnectionException;
import com.ralteto.NetworkMgr.exceptions.ReplyHasNoMatchingMsgException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkConnection implements NetworkSocket.NetworkSocketCallbacks, PeerMsgHandler.PeerMsgHandlerCallback {
    /*
        Every peer connection is a NetworkConnection
        NetworkConnection is able to perform the connection to a peer and manage the sent messages and received messages
     */
    public interface NetworkConnectionCallbacks {
        void postConnectCallback(NetworkSocket networkSocket, String token);
        void disconnectedCallback(NetworkSocket networkSocket, Exception e);
        void exception(Exception e);
    }

    /**
     * Long-lived socket for outgoing traffic; both it and m_receiveMsgSocket are built with the
     * argument 60, while the handshake-only socket in connect uses 3.
     */
    NetworkSocket m_sendMsgSocket;
    NetworkSocket m_receiveMsgSocket;
    /**
     * Guards m_sentMsgs, because callers add and remove queries on their own threads while
     * handleReply and unlockMessages walk the list from other threads.
     */
    Lock m_sentMsgsLock;
    ArrayList<NetworkQuery> m_sentMsgs;
    Peer m_peer;
    /**
     * Session token returned by the server in a handshake; later handshakes send it, and every
     * wait request carries it.
     */
    String m_token;
    SendMsgThread m_sendMsgThread;
    WaitMsgThread m_waitMsgThread;
    ArrayList<NetworkConnectionCallbacks> m_callbacks = new ArrayList<>();
    Lock m_callbacksLock = new ReentrantLock();
    PeerMsgHandler m_peerMsgHandler;
    /**
     * Set only after both sockets are connected and both threads are running; every send checks
     * it, and getConnectionAddress and getToken return null while it is false.
     */
    boolean m_connected;
    /**
     * Most recent handshake failure; connectToPeer throws it when connect returns false.
     */
    Exception m_lastConnectException;

    /**
     * Only builds the two long-lived sockets; nothing is sent until connect is called.
     */
    NetworkConnection(Peer peer, PeerMsgHandler peerMsgHandler) throws Exception{
        m_peer = peer;
        m_sentMsgs = new ArrayList<>();
        m_sentMsgsLock = new ReentrantLock();
        m_sendMsgSocket = new NetworkSocket(this, peer, 60);
        m_receiveMsgSocket = new NetworkSocket(this, peer, 60);
        m_peerMsgHandler = peerMsgHandler;
        m_connected = false;
        m_token = null;
    }

    public void addCallbacks(NetworkConnectionCallbacks networkSocketCallback){
        m_callbacksLock.lock();
        m_callbacks.add(networkSocketCallback);
        m_callbacksLock.unlock();
    }
    public void removeCallbacks(NetworkConnectionCallbacks networkSocketCallback){
        m_callbacksLock.lock();
        m_callbacks.remove(networkSocketCallback);
        m_callbacksLock.unlock();
    }

    public Exception getLastConnectionException(){
        return m_lastConnectException;
    }
    public String getConnectionAddress(){
        return !m_connected ? null : m_sendMsgSocket.getConnectionAddress();
    }
    public String getToken(){
        return !m_connected ? null : m_token;
    }

    /**
     * Order matters: the tokenless handshake on the throwaway socket fills m_token, which the next
     * two handshakes then send. A failure at any step closes the sockets opened so far and returns
     * false. m_lastConnectException is set when an exception or a non-success reply caused the
     * failure.
     */
    public boolean connect() throws Exception{
        NetworkSocket connectSocket = new NetworkSocket(this, m_peer, 3);


        if (!performConnection(connectSocket, null)) {
            connectSocket.closeConnection();
            return false;
        }
        connectSocket.closeConnection();

        if (!performConnection(m_sendMsgSocket, m_token)){
            m_sendMsgSocket.closeConnection();
            return false;
        }
        if (!performConnection(m_receiveMsgSocket, m_token)){
            m_sendMsgSocket.closeConnection();
            m_receiveMsgSocket.closeConnection();
            return false;
        }

        // createSendMsgThread blocks until the send thread's Handler exists, and m_connected is
        // set only afterwards, so no send can be posted to a handler that is not yet built.
        createSendMsgThread();
        createWaitMsgThread();
        m_connected = true;
        return true;
    }

    /**
     * Clearing m_connected first makes new sends return or throw at once. The sockets are then
     * closed, both threads are told to stop, and pending queries are released.
     */
    public void disconnect()
    {
        if (m_connected){
            m_connected = false;
            m_sendMsgSocket.closeConnection();
            m_receiveMsgSocket.closeConnection();
            // The stop request goes to the front of the send thread's queue, so the looper quits
            // before any sends still queued. The wait thread sees its flag only after its current
            // wait request returns.
            m_sendMsgThread.stopThread();
            m_waitMsgThread.stopThread();

            unlockMessages();
        }
    }

    /**
     * Hands each registered query a made-up reply with ReplyTimeout status, so callers blocked in
     * sendAsyncMessageAndWait get a result instead of waiting on a link that is closed.
     */
    private void unlockMessages(){
        m_sentMsgsLock.lock();
        for (NetworkQuery networkQuery : m_sentMsgs){
            networkQuery.m_messageTimeout = 0;
            NetworkMsg reply = new NetworkMsg();
            reply.m_replyStatus = NetworkMsg.ReplyStatus.ReplyTimeout;
            networkQuery.replyReceived(reply);
        }
        m_sentMsgsLock.unlock();
    }

    /**
     * Blocks until the thread has prepared its Looper and built m_handler; posting before that
     * would use a null handler.
     */
    private void createSendMsgThread(){
        m_sendMsgThread = new SendMsgThread();
        m_sendMsgThread.start();
        m_sendMsgThread.waitThreadStart();
    }
    private void createWaitMsgThread(){
        m_waitMsgThread = new WaitMsgThread();
        m_waitMsgThread.start();
    }

    /**
     * The message is dropped quietly when not connected. Async messages are queued on the send
     * thread, and their errors reach listeners through exception(). Sync messages are sent on the
     * caller's thread, and any exception goes up to the caller. The reply is thrown away in both
     * cases.
     */
    public void sendMessage(NetworkMsg networkMsg) throws Exception{
        if (!m_connected){
            return;
        }

        if (networkMsg.m_msgAsync){
            NetworkQuery networkQuery = new NetworkQuery();
            networkQuery.m_msg = networkMsg;
            networkQuery.m_time = SystemClock.elapsedRealtime();
            m_sendMsgThread.sendMessage(networkMsg);
        }else
            m_sendMsgSocket.sendMessage(networkMsg);
    }

    /**
     * Unlike sendMessage, this throws NoConnectionException when not connected.
     */
    public NetworkMsg sendMessageAndWait(NetworkMsg networkMsg) throws Exception{
        if (!m_connected){
            throw new NoConnectionException("not connected to peer", m_peer);
        }

        return networkMsg.m_msgAsync ? sendAsyncMessageAndWait(networkMsg) : sendSyncMessage(networkMsg);
    }

    private NetworkMsg sendSyncMessage(NetworkMsg networkMsg) throws Exception {
        if (!m_connected){
            throw new NoConnectionException("not connected to peer", m_peer);
        }
        NetworkMsg reply = m_sendMsgSocket.sendMessage(networkMsg);
        return reply;
    }

    /**
     * The query is registered before it is posted, so a reply that arrives quickly can still be
     * matched by handleReply. The caller first waits for the send thread to report the send
     * outcome, and only then waits for the matching reply. If the send fails, the query's own
     * message is returned instead of a reply.
     */
    private NetworkMsg sendAsyncMessageAndWait(NetworkMsg networkMsg) throws InterruptedException, NoConnectionException{
        if (!m_connected){
            throw new NoConnectionException("not connected to peer", m_peer);
        }
        NetworkQuery networkQuery = new NetworkQuery();

        networkQuery.m_msg = networkMsg;
        networkQuery.m_time = SystemClock.elapsedRealtime();
        m_sentMsgsLock.lock();
        m_sentMsgs.add(networkQuery);
        m_sentMsgsLock.unlock();

        m_sendMsgThread.sendQuery(networkQuery);
        networkQuery.waitMessageSent();

        if (networkQuery.m_msg.m_replyStatus != NetworkMsg.ReplyStatus.ReplySuccess){
            m_sentMsgsLock.lock();
            m_sentMsgs.remove(networkQuery);
            m_sentMsgsLock.unlock();
            return networkQuery.m_msg;
        }

        // replyReceived is called on this query by handleReply when the ids match, or by
        // unlockMessages on disconnect.
        networkQuery.waitReply();

        m_sentMsgsLock.lock();
        m_sentMsgs.remove(networkQuery);
        m_sentMsgsLock.unlock();
        return networkQuery.m_reply;
    }

    @Override
    public void handleReply(NetworkMsg networkMsg){
        m_sentMsgsLock.lock();
        for (NetworkQuery networkQuery : m_sentMsgs){
            if (networkQuery.m_msg.m_msgId == networkMsg.m_msgId){
                networkQuery.replyReceived(networkMsg);
                m_sentMsgsLock.unlock();
                return;
            }
        }
        m_sentMsgsLock.unlock();

        exception(new ReplyHasNoMatchingMsgException("related msg not found", Long.toString(networkMsg.m_msgId)));
    }

    @Override
    public boolean handleMessage(NetworkMsg networkMsg) {
        return false;
    }

    /**
     * setConnected gets m_token rather than the token argument, which is the token
     * sendConnectionMsg has just stored. Any exception is recorded, sent to listeners and turned
     * into false.
     */
    private boolean performConnection(NetworkSocket networkSocket, String token){
        try{
            if (sendConnectionMsg(networkSocket, token)){
                networkSocket.setConnected(true, m_token);
                return true;
            }
        }catch(Exception e){
            m_lastConnectException = e;
            exception(e);
        }
        return false;
    }

    /**
     * Builds a synchronous "connect" message carrying the protocol version and, when given, the
     * token in both the envelope and the protobuf body. On success the ConnectReply token
     * overwrites m_token, so each handshake refreshes the session token.
     */
    private boolean sendConnectionMsg(NetworkSocket networkSocket, String token) throws Exception{
        NetworkMsg networkConnectMsg = new NetworkMsg();
        networkConnectMsg.m_msgAsync = false;
        if (token != null)
            networkConnectMsg.m_msgToken = token;
        networkConnectMsg.m_msgKeyword = "connect";
        Msgs.Connect.Builder connectMsgBuilder = Msgs.Connect.newBuilder();
        connectMsgBuilder.setVersion(NetworkMgr.NETWORK_PROTOCOL_VERSION);
        if (token != null)
            connectMsgBuilder.setToken(token);
        networkConnectMsg.m_msgData = connectMsgBuilder.build().toByteArray();
        networkConnectMsg.generateMsg();

        NetworkMsg networkConnectReplyMsg = networkSocket.sendMessage(networkConnectMsg);

        // A null reply fails the handshake without setting m_lastConnectException.
        if (networkConnectReplyMsg == null)
            return false;
        if (networkConnectReplyMsg.m_replyStatus != NetworkMsg.ReplyStatus.ReplySuccess){
            m_lastConnectException = new MessageException("connect failed", networkConnectMsg.m_msgKeyword, networkConnectReplyMsg.m_replyStatus, networkConnectReplyMsg.m_replyStatusInfo, m_peer);
            exception(m_lastConnectException);
            return false;
        }

        Msgs.ConnectReply connectReply;
        try {
            connectReply = Msgs.ConnectReply.parseFrom(networkConnectReplyMsg.m_replyData);
        } catch (Exception e){
            m_lastConnectException = new MessageException("connect failed", networkConnectMsg.m_msgKeyword, networkConnectReplyMsg.m_replyStatus, networkConnectReplyMsg.m_replyStatusInfo, m_peer, e);
            exception(m_lastConnectException);
            return false;
        }
        Log.d("test", "token returned by server");
        m_token = connectReply.getToken();
        return true;
    }

    @Override
    public void postConnectCallback(NetworkSocket networkSocket, String token) {
        m_callbacksLock.lock();
        for (NetworkConnectionCallbacks networkSocketCallback : m_callbacks)
            networkSocketCallback.postConnectCallback(networkSocket, token);
        m_callbacksLock.unlock();
    }
    @Override
    public void disconnectedCallback(NetworkSocket networkSocket, Exception e) {
        disconnect();
        m_callbacksLock.lock();
        for (NetworkConnectionCallbacks networkSocketCallback : m_callbacks)
            networkSocketCallback.disconnectedCallback(networkSocket, e);
        m_callbacksLock.unlock();
    }
    @Override
    public void exception(Exception e) {
        m_callbacksLock.lock();
        for (NetworkConnectionCallbacks networkSocketCallback : m_callbacks)
            networkSocketCallback.exception(e);
        m_callbacksLock.unlock();
    }

    /**
     * Runs async sends one at a time through m_sendMsgSocket on a single looper thread; arg1 of
     * each Message picks the action: plain send, send query, or stop.
     */
    private class SendMsgThread extends Thread{
        public static final int HANDLE_SEND_MSG = 0;
        public static final int HANDLE_SEND_QUERY = 1;
        public static final int HANDLE_STOP_MSG = 2;

        private NetworkSocket m_networkSocket;
        private Object m_threadStartedObject;
        /**
         * Set by the thread once its handler exists. waitThreadStart loops on it, so the waiter
         * also returns if the thread was ready before wait was called.
         */
        private boolean m_ready;
        private Handler m_handler;

        public SendMsgThread() {
            m_networkSocket = m_sendMsgSocket;
            m_threadStartedObject = new Object();
            m_ready = false;
        }

        public void waitThreadStart(){
            try {
                synchronized (m_threadStartedObject){
                    while (!m_ready)
                        m_threadStartedObject.wait();
                }
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        private void threadStarted(){
            m_ready = true;
            synchronized (m_threadStartedObject){
                m_threadStartedObject.notifyAll();
            }
        }

        @Override
        public void run() {
            // Looper.prepare has to come before the Handler is created, so that the Handler binds
            // to this thread's queue and not the caller's.
            Looper.prepare();

            createHandler();
            threadStarted();
            Looper.loop();
        }

        private void createHandler(){
            m_handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.arg1){
                        case HANDLE_SEND_MSG:
                            handleSendMessage((NetworkMsg)msg.obj);
                            break;
                        case HANDLE_SEND_QUERY:
                            handleSendQuery((NetworkQuery)msg.obj);
                            break;
                        case HANDLE_STOP_MSG:
                            // quit this thread's looper
                            Looper.myLooper().quit();
                            break;
                    }
                }
            };
        }

        /**
         * Tells the waiting caller the send outcome through messageSent: ReplyMsgNotSent with the
         * exception text when the socket throws. A non-success reply status is also reported to
         * listeners as a MessageException.
         */
        public void handleSendQuery(NetworkQuery networkQuery){
            NetworkMsg replyMsg;
            try {
                replyMsg = m_networkSocket.sendMessage(networkQuery.m_msg);
            }catch (Exception e){
                networkQuery.messageSent(NetworkMsg.ReplyStatus.ReplyMsgNotSent, e.toString());
                NetworkConnection.this.exception(new Exception("unable to send message", e));
                return;
            }
            if (replyMsg.m_replyStatus != NetworkMsg.ReplyStatus.ReplySuccess){
                MessageException messageException = new MessageException("send message failed", networkQuery.m_msg.m_msgKeyword, replyMsg.m_replyStatus, replyMsg.m_replyStatusInfo, m_peer);
                networkQuery.messageSent(replyMsg.m_replyStatus, replyMsg.m_replyStatusInfo);
                NetworkConnection.this.exception(messageException);
            }

            networkQuery.messageSent(NetworkMsg.ReplyStatus.ReplySuccess, "");
        }
        /**
         * Like handleSendQuery, except nobody waits on the outcome, so failures only reach
         * listeners.
         */
        public void handleSendMessage(NetworkMsg networkMsg){
            NetworkMsg replyMsg;
            try{
                replyMsg = m_networkSocket.sendMessage(networkMsg);
            }catch (Exception e){
                NetworkConnection.this.exception(new Exception("unable to send message", e));
                return;
            }

            if (replyMsg.m_replyStatus != NetworkMsg.ReplyStatus.ReplySuccess)
                NetworkConnection.this.exception(new MessageException("send message failed", networkMsg.m_msgKeyword, replyMsg.m_replyStatus, replyMsg.m_replyStatusInfo, m_peer));
        }

        public void sendQuery(NetworkQuery networkQuery){
            postMessage(HANDLE_SEND_QUERY, 0, networkQuery);
        }
        public void sendMessage(NetworkMsg networkMsg){
            postMessage(HANDLE_SEND_MSG, 0, networkMsg);
        }
        public void stopThread(){
            postMessageFront(HANDLE_STOP_MSG, 0, null);
        }
        private void postMessageFront(int arg1, int arg2, Object obj){
            Message msg = m_handler.obtainMessage();
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            m_handler.sendMessageAtFrontOfQueue(msg);
        }
        private void postMessage(int arg1, int arg2, Object obj){
            Message msg = m_handler.obtainMessage();
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            m_handler.sendMessage(msg);
        }
    }

    /**
     * Long-polls the peer on m_receiveMsgSocket. The loop runs while no stop was asked for,
     * waitForPeerMsg returns true and the socket is still connected. The handler thread taken from
     * PeerMsgHandler is stopped when the loop ends.
     */
    private class WaitMsgThread extends Thread {
        Thread m_peersMsgHandlerThread;
        /**
         * Written by stopThread from another thread and checked only between wait requests.
         */
        boolean m_close;
        NetworkSocket m_networkSocket;

        public WaitMsgThread() {
            m_close = false;
            m_networkSocket = m_receiveMsgSocket;
        }
        public void stopThread(){
            m_close = true;
        }

        @Override
        public void run() {
            m_peersMsgHandlerThread = m_peerMsgHandler.getNewMsgHandlerThread(NetworkConnection.this, NetworkConnection.this);
            // The body is empty on purpose; all the work happens in waitForPeerMsg.
            while (!m_close && waitForPeerMsg() && m_networkSocket.isConnected()){}
            m_peerMsgHandler.stopMsgHandlerThread(m_peersMsgHandlerThread);
        }

        /**
         * The return value decides whether polling goes on. It is true after a send exception, a
         * ReplyTimeout or a handled message. It is false when the wait message cannot be built,
         * for any other failure status, or when the reply cannot be parsed or handled.
         */
        private boolean waitForPeerMsg(){
            NetworkMsg networkMsg = new NetworkMsg();
            NetworkMsg networkReplyMsg;
            // The timeout value 30 goes in the Wait body for the server to use.
            Msgs.Wait waitMsg = Msgs.Wait.newBuilder().setTimeout(30).build();

            networkMsg.m_msgKeyword = "wait";
            networkMsg.m_msgAsync = false;
            networkMsg.m_msgToken = m_token;
            networkMsg.m_msgData = waitMsg.toByteArray();
            try {
                networkMsg.generateMsg();
            } catch (Exception e) {
                NetworkConnection.this.exception(new Exception("unable to generate wait msg", e));
                return false;
            }

            try {
                networkReplyMsg = m_receiveMsgSocket.sendMessage(networkMsg);
            }catch (Exception e){
                NetworkConnection.this.exception(new Exception("error with wait msg", e));
                return true;
            }

            // check reply status
            if (networkReplyMsg.m_replyStatus == NetworkMsg.ReplyStatus.ReplyTimeout)
                // if we got timeout, fine, we reconnect the wait
                NetworkConnection.this.exception(new Exception("received timeout in wait reply"));
            else if (networkReplyMsg.m_replyStatus != NetworkMsg.ReplyStatus.ReplySuccess) {
                // Any failure status other than a timeout counts as a lost connection:
                // disconnectedCallback runs disconnect and then tells every listener.
                Exception e = new MessageException("send message failed", networkMsg.m_msgKeyword, networkReplyMsg.m_replyStatus, networkReplyMsg.m_replyStatusInfo, m_peer);
                NetworkConnection.this.exception(e);
                NetworkConnection.this.disconnectedCallback(m_receiveMsgSocket, e);
                return false;
            }
            else {
                Msgs.WaitReply waitReply;
                try {
                    waitReply = Msgs.WaitReply.parseFrom(networkReplyMsg.m_replyData);
                } catch (IOException e) {
                    NetworkConnection.this.exception(new Exception("unable to parse wait reply", e));
                    NetworkConnection.this.disconnectedCallback(m_receiveMsgSocket, e);
                    return false;
                }
                try {
                    return handleWaitReply(waitReply);
                } catch (Exception e) {
                    NetworkConnection.this.exception(new Exception("unable to handle wait reply", e));
                    return false;
                }
            }
            return true;
        }

        /**
         * A WaitReply holds either a message the peer started or a reply to one of our queries,
         * and the reply flag tells PeerMsgHandler which one it is. A WaitReply holding neither is
         * reported to listeners but keeps polling going.
         */
        private boolean handleWaitReply(Msgs.WaitReply waitReply) throws Exception{
            NetworkMsg networkMsg = new NetworkMsg();
            boolean reply = false;
            if (waitReply.hasMessage()){
                networkMsg.parseMsg(waitReply.getMessage().toByteArray());
            }else if (waitReply.hasReply()){
                reply = true;
                networkMsg.parseReply(waitReply.getReply().toByteArray());
            }else{
                NetworkConnection.this.exception(new InvalidWaitReplyException("wait reply doesn't contain a msg nor a reply"));
                return true;
            }
            m_peerMsgHandler.handlePeerMsg(m_peersMsgHandlerThread, networkMsg, reply);
            return true;
        }
    }
}
