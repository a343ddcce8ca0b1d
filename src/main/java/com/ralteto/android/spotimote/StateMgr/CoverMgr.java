/*
 * Fetches cover bitmaps for tracks and albums and hands each decoded bitmap to the caller's
 * success callback. getCover and getAlbumCover queue a request onto a worker thread. For premium
 * users with a URI, the worker first asks the network peer with a blocking message; if nothing
 * usable comes back, it queries the Audioscrobbler web service and downloads the largest listed
 * image. A peer reply can instead leave the request in a lock-guarded pending list, and a later
 * pushed trackCover or albumCover message is matched by URI against that list and handled on the
 * same worker.
 */
package com.ralteto.android.spotimote.StateMgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.NetworkMgr.tools.InterruptibleHttpClient;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

public class CoverMgr
{
    /**
     * One track cover request, carried from getCover through the worker and the pending list, then
     * handed back to m_onSuccessCallback with m_cover set once a bitmap is decoded.
     */
    public class RetrieveCoverInfo
    {
        String m_artist;
        String m_track;
        IAsynchronousCallback m_onSuccessCallback;
        /**
         * When true, retrieveCover drops the request unless the state manager still reports this
         * artist and title as current.
         */
        boolean m_currentTrack;
        /**
         * Sent to the peer, and later compared ignoring case to match a pushed trackCover message;
         * null or empty skips the peer.
         */
        String m_trackUri;
        public Bitmap m_cover;
    }
    
    /**
     * Album counterpart of RetrieveCoverInfo; m_albumUri fills the track URI role both in the
     * request and when matching albumCover messages.
     */
    public class RetrieveAlbumCoverInfo
    {
        String m_artist;
        String m_album;
        IAsynchronousCallback m_onSuccessCallback;
        String m_albumUri;
        public Bitmap m_cover;
    }
    
    Spotimote m_application;
    StateMgr m_stateMgr;
    String m_lastCoverUrl;
    Bitmap m_lastCover;
    String m_lastCoverArtist;
    String m_lastCoverTrack;
    Lock m_lastCoverLock;
    /**
     * Every lookup and every pushed peer reply runs on this worker, so the blocking network calls
     * happen there rather than inside getCover or getAlbumCover.
     */
    AsynchronousCallbackThread m_asyncThread;
    /**
     * Album requests waiting for a pushed albumCover message. An entry is added before the peer is
     * asked, and removed on a match, on a direct success, or when the peer path returns false.
     */
    ArrayList<RetrieveAlbumCoverInfo> m_albumsCoverToRetrieveList;
    Lock m_albumsCoverToRetrieveListLock;
    /**
     * Track requests waiting for a pushed trackCover message, kept under the same add and remove
     * rules as the album list.
     */
    ArrayList<RetrieveCoverInfo> m_tracksCoverToRetrieveList;
    Lock m_tracksCoverToRetrieveListLock;
    
    public CoverMgr(Spotimote application, StateMgr stateMgr)
    {
        m_application = application;
        m_stateMgr = stateMgr;
        // The worker is started and waited on before the callbacks are registered, so it is
        // running before any reply or request can be posted to it.
        m_asyncThread = new AsynchronousCallbackThread(); 
        m_asyncThread.start();
        m_asyncThread.waitThreadStart();
        m_lastCoverLock = new ReentrantLock();
        m_albumsCoverToRetrieveList = new ArrayList<RetrieveAlbumCoverInfo>();
        m_albumsCoverToRetrieveListLock = new ReentrantLock();
        m_tracksCoverToRetrieveList = new ArrayList<RetrieveCoverInfo>();
        m_tracksCoverToRetrieveListLock = new ReentrantLock();
        
        try
        {
            // Both callback fields are already set here, because instance field initializers run
            // before the constructor body. If registration throws, only the stack trace is printed
            // and the object is still built.
            m_application.getNetworkLayer().addMessageCallback(m_albumCoverCallback);
            m_application.getNetworkLayer().addMessageCallback(m_trackCoverCallback);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Receives albumCover messages pushed by the peer. The payload is parsed as a cover reply and
     * posted to the front of the worker, ahead of queued lookups. A parse error throws to the
     * network layer before anything is queued, and requireReply is false, so null is returned.
     */
    private PeerMsgHandler.MessageCallback m_albumCoverCallback = new PeerMsgHandler.MessageCallback()
    {
        public String getKeyword()
        {
            return "albumCover";
        }
        
        public boolean requireReply()
        {
            return false;
        }
        
        public byte[] messageHandler(byte[] msg) throws Exception
        {
            Spotify.GetTrackCoverReply trackReply;
            
            trackReply = Spotify.GetTrackCoverReply.parseFrom(msg);
            
            m_asyncThread.postMessageFront(m_handleAlbumCoverReply, trackReply);

            return null;
        }        
    };
    
    /**
     * Same as the album handler, but for trackCover messages, which are routed to
     * handleTrackCover.
     */
    private PeerMsgHandler.MessageCallback m_trackCoverCallback = new PeerMsgHandler.MessageCallback()
    {
        public String getKeyword()
        {
            return "trackCover";
        }
        
        public boolean requireReply()
        {
            return false;
        }
        
        public byte[] messageHandler(byte[] msg) throws Exception
        {
            Spotify.GetTrackCoverReply trackReply;
            
            trackReply = Spotify.GetTrackCoverReply.parseFrom(msg);
            
            m_asyncThread.postMessageFront(m_handleTrackCoverReply, trackReply);

            return null;
        }        
    };
    
    /**
     * Runs on the worker and casts the queued object back to the reply type that the message
     * callback posted.
     */
    IAsynchronousCallback m_handleAlbumCoverReply = new IAsynchronousCallback()
    {
        public void callback(Object object)
        {
            handleAlbumCover((Spotify.GetTrackCoverReply) object);
        }
    };
    
    IAsynchronousCallback m_handleTrackCoverReply = new IAsynchronousCallback()
    {
        public void callback(Object object)
        {
            handleTrackCover((Spotify.GetTrackCoverReply) object);
        }
    };

    /**
     * Completes a pending album request from a pushed reply. The reply's track URI is matched,
     * ignoring case, against m_albumUri of each pending entry; a reply with no match is dropped,
     * for instance when the cover was already delivered directly.
     */
    private void handleAlbumCover(Spotify.GetTrackCoverReply trackReply)
    {
        RetrieveAlbumCoverInfo infos = null;

        m_albumsCoverToRetrieveListLock.lock();
        // Removing inside the for-each works only because the loop breaks at once; another
        // iteration would make the iterator throw ConcurrentModificationException.
        for (RetrieveAlbumCoverInfo currentInfos: m_albumsCoverToRetrieveList)
        {
            if (currentInfos.m_albumUri.equalsIgnoreCase(trackReply.getTrackUri()))
            {
                infos = currentInfos;
                m_albumsCoverToRetrieveList.remove(currentInfos);
                break;
            }
        }
        m_albumsCoverToRetrieveListLock.unlock();

        if (infos == null)
        {
            return;
        }

        // A reply without a cover, or with bytes that don't decode, falls through to the web
        // lookup below.
        if (trackReply.hasTrackCover())
        {
            byte image[] = trackReply.getTrackCover().toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null)
            {
                Log.d(m_application.getString(R.string.log_tag), "got cover from spotify");
                infos.m_cover = bitmap;
                
                if (infos.m_onSuccessCallback != null)
                {
                    infos.m_onSuccessCallback.callback(infos);
                }   
                return;
            }
        }
        
        Log.d(m_application.getString(R.string.log_tag), "failed to get cover from spotify (after callback)");
        retrieveAlbumCoverFromAudioscrobbler(infos);
    }
    
    /**
     * Runs on the worker for each getAlbumCover call. Premium users with a non-empty album URI try
     * the peer first; all other requests go straight to the web lookup.
     */
    private void retrieveAlbumCover(RetrieveAlbumCoverInfo infos)
    {
        if (infos.m_albumUri != null && infos.m_albumUri.length() != 0)
        {
            if (m_application.getIdentityMgr().isPremiumUser())
            {
                // The entry is listed before the peer is asked, so an albumCover message that
                // arrives during or after the blocking request can be matched.
                m_albumsCoverToRetrieveListLock.lock();
                m_albumsCoverToRetrieveList.add(infos);
                m_albumsCoverToRetrieveListLock.unlock();
    
                // True means either the cover was delivered or the request is pending; in the
                // pending case the entry must stay listed for handleAlbumCover.
                if (retrieveAlbumCoverFromSpotify(infos))
                {
                    return;
                }
                    
                Log.d(m_application.getString(R.string.log_tag), "failed to get cover from spotify (before callback)");
                // On false nothing is pending, so the entry is withdrawn before the fallback; left
                // listed, a later pushed reply for this URI would deliver a second time.
                m_albumsCoverToRetrieveListLock.lock();
                m_albumsCoverToRetrieveList.remove(infos);
                m_albumsCoverToRetrieveListLock.unlock();
            }
        }

        retrieveAlbumCoverFromAudioscrobbler(infos);
    }

    /**
     * Asks the peer for an album cover and waits for the direct reply, reusing the track cover
     * message with the album URI in its track URI field. It returns false on a send exception, a
     * null or unsuccessful reply, an unparsable payload, or a missing or undecodable cover, and
     * the caller then falls back. It returns true after delivering the cover, or when failed is
     * present and false, which the caller treats as pending.
     */
    private boolean retrieveAlbumCoverFromSpotify(final RetrieveAlbumCoverInfo infos)
    {
        NetworkPeer.NetworkReply reply;
        boolean returnValue = false;
        Spotify.GetTrackCoverMsg.Builder getTrackCover;

        //
        // First: ask the server for the cover
        //
        
        getTrackCover = Spotify.GetTrackCoverMsg.newBuilder();
        getTrackCover.setTrackUri(infos.m_albumUri);
        try
        {
            reply = m_application.getNetworkLayer().sendMessageAndWait("getAlbumCover", getTrackCover.build().toByteArray(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return returnValue;
        }
        
        // A null reply is handled the same way as a non-success status.
        if (reply == null || reply.status != NetworkMsg.ReplyStatus.ReplySuccess)
        {
            return returnValue;
        }
        
        Spotify.GetTrackCoverReply trackCoverReply;
        try
        {
            trackCoverReply = Spotify.GetTrackCoverReply.parseFrom(reply.reply);
        }
        catch(InvalidProtocolBufferException e)
        {
            e.printStackTrace();
            return returnValue;
        }
        
        // Three outcomes: failed absent means the embedded cover is tried; failed present and
        // false returns true and leaves the request pending; failed present and true returns
        // false.
        if (!trackCoverReply.hasFailed())
        {
            if (trackCoverReply.hasTrackCover())
            {
                byte image[] = trackCoverReply.getTrackCover().toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap != null)
                {
                    Log.d(m_application.getString(R.string.log_tag), "got cover from spotify");
                    returnValue = true;
                    infos.m_cover = bitmap;
                    // The entry is removed before the callback, so a later pushed reply for the
                    // same URI finds nothing and cannot deliver again.
                    m_albumsCoverToRetrieveListLock.lock();
                    m_albumsCoverToRetrieveList.remove(infos);
                    m_albumsCoverToRetrieveListLock.unlock();
                    
                    if (infos.m_onSuccessCallback != null)
                    {
                        infos.m_onSuccessCallback.callback(infos);
                    }
                }
            }
        }
        else
        {
            if (!trackCoverReply.getFailed())
            {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Fallback lookup made of two HTTP GETs on one client: album.getinfo by artist and album name,
     * then a download of the chosen image. The success callback fires only when the download
     * decodes. No image URL, an undecodable image, or any exception only logs, so the caller gets
     * no failure notice.
     */
    private void retrieveAlbumCoverFromAudioscrobbler(final RetrieveAlbumCoverInfo infos)
    {
        InterruptibleHttpClient httpClient = new InterruptibleHttpClient();
        URI request;
        HttpGet getRequest = new HttpGet();
        HttpResponse response;

        Log.d(m_application.getString(R.string.log_tag), "retrieving cover " + infos.m_artist + " - " + infos.m_album);
        
        try
        {
            String infosUrl = "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&autocorrect=1&api_key=YOUR_LASTFM_API_KEY";
            
            infosUrl += "&artist=";
            // Names are percent-encoded, so spaces, '&' or '=' in a name cannot split or end the
            // query.
            infosUrl += Uri.encode(infos.m_artist);
            
            infosUrl += "&album=";
            infosUrl += Uri.encode(infos.m_album);
            
            request = new URI(infosUrl);
            getRequest.setURI(request);
            response = httpClient.execute(getRequest);
            
            
            XmlPullParser parser = Xml.newPullParser();
            InputStream is = response.getEntity().getContent();
            parser.setInput(is, null);
            int eventType = parser.getEventType();
            int maxSize = 0;
            int currentSize = 0;
            String coverUrl = "";
            // Keep the url of the largest known image size
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("image"))
                    {
                        String attValue = parser.getAttributeValue(null, "size");
                        // Sizes rank small=1, medium=2, large=3, extralarge=4 and anything else 0.
                        // Only a strictly larger rank replaces the URL, so the first tag of the
                        // top size wins and unknown sizes never count. For example, tags small,
                        // extralarge, large leave maxSize 4 and the extralarge URL.
                        if (attValue.equals("small"))
                        {
                            currentSize = 1;
                        }
                        else if (attValue.equals("medium"))
                        {
                            currentSize = 2;
                        }
                        else if (attValue.equals("large"))
                        {
                            currentSize = 3;
                        }
                        else if (attValue.equals("extralarge"))
                        {
                            currentSize = 4;
                        }
                        else
                        {
                            currentSize = 0;
                        }
                        
                        if (currentSize > maxSize)
                        {
                            maxSize = currentSize;
                            // nextText reads the element text and leaves the parser on the end
                            // tag, so the following next() continues after the image element.
                            coverUrl = parser.nextText();
                        }
                    }
                }

                eventType = parser.next();
            }

            // The first response is consumed before the same client and request object are reused
            // for the download.
            response.getEntity().consumeContent();
            
            // Empty means no image tag had a known size, or the top-ranked tag had empty text.
            if (coverUrl.length() == 0)
            {
                Log.d(m_application.getString(R.string.log_tag), "no cover");
                return; 
            }

            Log.d(m_application.getString(R.string.log_tag), "downloading cover");
            // coverUrl is taken as-is from the response text; a malformed value raises an
            // exception that ends in the catch block below.
            request = new URI(coverUrl);
            getRequest.setURI(request);
            response = httpClient.execute(getRequest);
            Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
            response.getEntity().consumeContent();
            
            if (bitmap != null)
            { 
                Log.d(m_application.getString(R.string.log_tag), "got cover");
                infos.m_cover = bitmap;
                
                if (infos.m_onSuccessCallback != null)
                {
                    infos.m_onSuccessCallback.callback(infos);
                }
            }
            else
            {
                Log.d(m_application.getString(R.string.log_tag), "cover no bitmap");
            }
        }
        catch (Exception e)
        {
            Log.d(m_application.getString(R.string.log_tag), "cover exception " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Track counterpart of handleAlbumCover: it matches m_trackUri ignoring case, delivers a
     * decodable cover, and otherwise falls back to the track web lookup.
     */
    private void handleTrackCover(Spotify.GetTrackCoverReply trackReply)
    {
        RetrieveCoverInfo infos = null;

        m_tracksCoverToRetrieveListLock.lock();
        for (RetrieveCoverInfo currentInfos: m_tracksCoverToRetrieveList)
        {
            if (currentInfos.m_trackUri.equalsIgnoreCase(trackReply.getTrackUri()))
            {
                infos = currentInfos;
                m_tracksCoverToRetrieveList.remove(currentInfos);
                break;
            }
        }
        m_tracksCoverToRetrieveListLock.unlock();
        
        
        if (infos == null)
        {
            return;
        }

        if (trackReply.hasTrackCover())
        {
            byte image[] = trackReply.getTrackCover().toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null)
            {
                Log.d(m_application.getString(R.string.log_tag), "got cover from spotify");
                infos.m_cover = bitmap;

                if (infos.m_onSuccessCallback != null)
                {
                    infos.m_onSuccessCallback.callback(infos);
                }

                return;
            }
        }
        
        Log.d(m_application.getString(R.string.log_tag), "failed to get cover from spotify (after callback)");
        retrieveCoverFromAudioscrobbler(infos);
    }

    /**
     * Worker-side entry for getCover, with the same peer-then-web order as retrieveAlbumCover plus
     * a staleness check.
     */
    private void retrieveCover(RetrieveCoverInfo infos)
    {
        // A request flagged as current is dropped without any callback once the state manager no
        // longer reports that artist and title as current, for example when another track started
        // before the request reached the worker.
        if (infos.m_currentTrack == false || m_stateMgr.isCurrentTrack(infos.m_artist, infos.m_track) == true)
        {
            if (infos.m_trackUri != null && infos.m_trackUri.length() != 0)
            {
                if (m_application.getIdentityMgr().isPremiumUser())
                {
                    m_tracksCoverToRetrieveListLock.lock();
                    m_tracksCoverToRetrieveList.add(infos);
                    m_tracksCoverToRetrieveListLock.unlock();
        
                    if (retrieveCoverFromSpotify(infos))
                    {
                        return;
                    }
                    
                    Log.d(m_application.getString(R.string.log_tag), "failed to get cover from spotify (before callback)");
                    m_tracksCoverToRetrieveListLock.lock();
                    m_tracksCoverToRetrieveList.remove(infos);
                    m_tracksCoverToRetrieveListLock.unlock();
                }
            }
    
            retrieveCoverFromAudioscrobbler(infos);
        }
        else
        {
            Log.d("test", "current track is not " + infos.m_track + " - " + infos.m_artist);
        }
    }

    /**
     * Same protocol as retrieveAlbumCoverFromSpotify, sent as getTrackCover with the track URI;
     * true means delivered or left pending for a trackCover message.
     */
    private boolean retrieveCoverFromSpotify(final RetrieveCoverInfo infos)
    {
        NetworkPeer.NetworkReply reply;
        boolean returnValue = false;
        Spotify.GetTrackCoverMsg.Builder getTrackCover;

        //
        // First: ask the server for the cover
        //
        
        getTrackCover = Spotify.GetTrackCoverMsg.newBuilder();
        getTrackCover.setTrackUri(infos.m_trackUri);
        try
        {
            reply = m_application.getNetworkLayer().sendMessageAndWait("getTrackCover", getTrackCover.build().toByteArray(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return returnValue;
        }
        
        if (reply == null || reply.status != NetworkMsg.ReplyStatus.ReplySuccess)
        {
            return returnValue;
        }
        
        Spotify.GetTrackCoverReply trackCoverReply;
        try
        {
            trackCoverReply = Spotify.GetTrackCoverReply.parseFrom(reply.reply);
        }
        catch(InvalidProtocolBufferException e)
        {
            e.printStackTrace();
            return returnValue;
        }
        
        if (!trackCoverReply.hasFailed())
        {
            if (trackCoverReply.hasTrackCover())
            {
                byte image[] = trackCoverReply.getTrackCover().toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap != null)
                {
                    Log.d(m_application.getString(R.string.log_tag), "got cover from spotify");
                    returnValue = true;
                    infos.m_cover = bitmap;
                    m_tracksCoverToRetrieveListLock.lock();
                    m_tracksCoverToRetrieveList.remove(infos);
                    m_tracksCoverToRetrieveListLock.unlock();
                    
                    if (infos.m_onSuccessCallback != null)
                    {
                        infos.m_onSuccessCallback.callback(infos);
                    }
                }
            }
        }
        else
        {
            if (!trackCoverReply.getFailed())
            {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Same two-step lookup as the album version, but it uses track.getinfo with artist and track
     * name; image tags are ranked the same way.
     */
    private void retrieveCoverFromAudioscrobbler(final RetrieveCoverInfo infos)
    {
        InterruptibleHttpClient httpClient = new InterruptibleHttpClient();
        URI request;
        HttpGet getRequest = new HttpGet();
        HttpResponse response;

        Log.d(m_application.getString(R.string.log_tag), "retrieving cover " + infos.m_artist + " - " + infos.m_track);
        
        try
        {
            String infosUrl = "http://ws.audioscrobbler.com/2.0/?method=track.getinfo&autocorrect=1&api_key=YOUR_LASTFM_API_KEY";
            
            infosUrl += "&artist=";
            infosUrl += Uri.encode(infos.m_artist);
            
            infosUrl += "&track=";
            infosUrl += Uri.encode(infos.m_track);
            
            request = new URI(infosUrl);
            getRequest.setURI(request);
            response = httpClient.execute(getRequest);
            
            
            XmlPullParser parser = Xml.newPullParser();
            InputStream is = response.getEntity().getContent();
            parser.setInput(is, null);
            int eventType = parser.getEventType();
            int maxSize = 0;
            int currentSize = 0;
            String coverUrl = "";
            // Keep the url of the largest known image size
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("image"))
                    {
                        String attValue = parser.getAttributeValue(null, "size");
                        if (attValue.equals("small"))
                        {
                            currentSize = 1;
                        }
                        else if (attValue.equals("medium"))
                        {
                            currentSize = 2;
                        }
                        else if (attValue.equals("large"))
                        {
                            currentSize = 3;
                        }
                        else if (attValue.equals("extralarge"))
                        {
                            currentSize = 4;
                        }
                        else
                        {
                            currentSize = 0;
                        }
                        
                        if (currentSize > maxSize)
                        {
                            maxSize = currentSize;
                            coverUrl = parser.nextText();
                        }
                    }
                }

                eventType = parser.next();
            }

            response.getEntity().consumeContent();
            
            if (coverUrl.length() == 0)
            {
                Log.d(m_application.getString(R.string.log_tag), "no cover");
                return; 
            }

            Log.d(m_application.getString(R.string.log_tag), "downloading cover");
            request = new URI(coverUrl);
            getRequest.setURI(request);
            response = httpClient.execute(getRequest);
            Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
            response.getEntity().consumeContent();
            
            if (bitmap != null)
            { 
                Log.d(m_application.getString(R.string.log_tag), "got cover");
                infos.m_cover = bitmap;
                
                if (infos.m_onSuccessCallback != null)
                {
                    infos.m_onSuccessCallback.callback(infos);
                }
            }
            else
            {
                Log.d(m_application.getString(R.string.log_tag), "cover no bitmap");
            }
        }
        catch (Exception e)
        {
            Log.d(m_application.getString(R.string.log_tag), "cover exception " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Queued by getCover and getAlbumCover; they unpack the request on the worker thread.
     */
    IAsynchronousCallback m_getCoverCallback = new IAsynchronousCallback()
    {
        public void callback(Object object)
        {
            retrieveCover((RetrieveCoverInfo) object); 
        }
    };
    
    IAsynchronousCallback m_getAlbumCoverCallback = new IAsynchronousCallback()
    {
        public void callback(Object object)
        {
            retrieveAlbumCover((RetrieveAlbumCoverInfo) object);
        }
    };

    /**
     * Validates and queues a track cover request, then returns without waiting. A null or empty
     * artist or title is ignored with no callback. trackUri may be null or empty, which skips the
     * peer. onSuccessCallback, if given, is called on the worker with the filled
     * RetrieveCoverInfo.
     */
    public void getCover(String artist, String track, String trackUri, IAsynchronousCallback onSuccessCallback, boolean currentTrack)
    {
        if (artist == null || track == null || artist.length() == 0 || track.length() == 0)
        {
            return;
        }

        RetrieveCoverInfo infos = new RetrieveCoverInfo();
        infos.m_artist = artist;
        infos.m_track = track;
        infos.m_trackUri = trackUri;
        infos.m_onSuccessCallback = onSuccessCallback;
        infos.m_currentTrack = currentTrack;
        
        // Lookups are queued with postMessage, while pushed peer replies use postMessageFront.
        m_asyncThread.postMessage(m_getCoverCallback, infos);
    }
 
    /**
     * Album counterpart of getCover without the current-track check; a null or empty albumUri
     * skips the peer, and a null or empty artist or album is ignored.
     */
    public void getAlbumCover(String artist, String album, String albumUri, IAsynchronousCallback onSuccessCallback)
    {
        if (artist == null || album == null || artist.length() == 0 || album.length() == 0)
        {
            return;
        }

        RetrieveAlbumCoverInfo infos = new RetrieveAlbumCoverInfo();
        infos.m_artist = artist;
        infos.m_album = album;
        infos.m_albumUri = albumUri;
        infos.m_onSuccessCallback = onSuccessCallback;
        
        m_asyncThread.postMessage(m_getAlbumCoverCallback, infos);
    }
}
