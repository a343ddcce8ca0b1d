/*
 * Hands out NetworkPeer handles that share NetworkConnection objects. Connecting reuses a live
 * connection to a peer with the same non-null id; otherwise it builds and connects a new one.
 * Disconnecting closes a connection only when no other tracked peer still uses it. Each list has
 * its own lock, and one PeerMsgHandler is shared by every connection created here, so message
 * callbacks registered here apply to all of them.
 */
package com.ralteto.NetworkMgr;

import android.content.Context;

import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkMgr {
    public static final int NETWORK_PROTOCOL_VERSION = 1;

    Context m_context;
    MulticastMgr m_multicastMgr;
    ArrayList<NetworkConnection> m_networkConnections;
    Lock m_networkConnectionsLock;
    ArrayList<NetworkPeer> m_networkPeers;
    Lock m_networkPeersLock;
    PeerMsgHandler m_peerMsgHandler;

    public NetworkMgr(Context context, MulticastMgr.MulticastCallbacks multicastCallbacks, int port) {
        m_networkConnections = new ArrayList<>();
        m_networkConnectionsLock = new ReentrantLock();
        m_networkPeers = new ArrayList<>();
        m_networkPeersLock = new ReentrantLock();
        m_peerMsgHandler = new PeerMsgHandler();

        m_context = context;
        m_multicastMgr = new MulticastMgr(m_context, multicastCallbacks, port);
    }

    public MulticastMgr getMulticastMgr(){
        return m_multicastMgr;
    }
    public Exception getLastConnectionException(NetworkPeer networkPeer){
        return networkPeer.getLastConnectionException();
    }

    /**
     * m_networkConnectionsLock is held across both the search and the blocking connect, so two
     * callers cannot each create a connection for the same peer at once. A peer with a null id
     * never matches and so gets a new connection. If connect fails, the new NetworkPeer is removed
     * from the connection's callbacks and the recorded connect exception is thrown.
     */
    public NetworkPeer connectToPeer(Peer peer, NetworkPeer.NetworkPeerCallbacks networkPeerCallbacks) throws Exception{
        NetworkPeer networkPeer;
        NetworkConnection networkConnection = null;

        m_networkConnectionsLock.lock();
        // check if a network connection already exists for this peer
        for (NetworkConnection existingNetworkConnection : m_networkConnections){
            if (peer.getId() != null && existingNetworkConnection.m_peer.getId() != null && existingNetworkConnection.m_peer.getId().equals(peer.getId()) && existingNetworkConnection.m_connected){
                networkConnection = existingNetworkConnection;
                break;
            }
        }

        // no existing network connection found, create a new one
        if (networkConnection == null){
            networkConnection = new NetworkConnection(peer, m_peerMsgHandler);
            networkPeer = new NetworkPeer(networkPeerCallbacks, networkConnection, peer);
            boolean ret = networkConnection.connect();
            if (!ret){
                m_networkConnectionsLock.unlock();
                networkPeer.m_networkConnection.removeCallbacks(networkPeer);
                throw networkConnection.getLastConnectionException();
            }
            m_networkConnections.add(networkConnection);
            m_networkConnectionsLock.unlock();
        }else{
            // reuse the connection
            m_networkConnectionsLock.unlock();
            networkPeer = new NetworkPeer(networkPeerCallbacks, networkConnection, peer);
        }


        m_networkPeersLock.lock();
        m_networkPeers.add(networkPeer);
        m_networkPeersLock.unlock();

        return networkPeer;
    }

    /**
     * No handshake is done: the new handle reuses the existing peer's connection as it is.
     */
    public NetworkPeer connectToPeerThroughAnother(Peer peer, NetworkPeer ExistingNetworkPeer, NetworkPeer.NetworkPeerCallbacks networkPeerCallbacks) throws Exception{
        NetworkPeer networkPeer = new NetworkPeer(networkPeerCallbacks, ExistingNetworkPeer.m_networkConnection, peer);

        m_networkPeersLock.lock();
        m_networkPeers.add(networkPeer);
        m_networkPeersLock.unlock();

        return networkPeer;
    }

    /**
     * The peer is first removed from tracking. Its connection is then disconnected and dropped
     * only if no remaining tracked peer refers to that same instance. m_networkConnectionsLock is
     * held during that check, so connectToPeer cannot pick the connection for reuse while it is
     * being closed.
     */
    public void disconnectFromPeer(NetworkPeer networkPeer){
        m_networkPeersLock.lock();
        m_networkPeers.remove(networkPeer);
        m_networkPeersLock.unlock();

        networkPeer.m_networkConnection.removeCallbacks(networkPeer);

        m_networkConnectionsLock.lock();
        m_networkPeersLock.lock();
        for (NetworkPeer existingPeer : m_networkPeers){
            if (existingPeer.m_networkConnection == networkPeer.m_networkConnection){
                m_networkPeersLock.unlock();
                m_networkConnectionsLock.unlock();
                return;
            }
        }
        m_networkPeersLock.unlock();
        networkPeer.m_networkConnection.disconnect();
        m_networkConnections.remove(networkPeer.m_networkConnection);
        m_networkConnectionsLock.unlock();
    }

    public void addMessageCallback(PeerMsgHandler.MessageCallback messageCallback) throws KeywordAlreadyHandledException, InvalidParameterException{
        m_peerMsgHandler.addMessageCallback(messageCallback);
    }
}
