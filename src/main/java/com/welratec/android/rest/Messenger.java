/*
 * Keeps one socket.io connection for a single chat conversation and turns its events into calls on
 * one Listener. The expected order is getInstance, init, setListener, then connect, because the
 * callbacks read the conversation IDs and call the listener directly. On connect it emits a join
 * for the conversation, reports onJoined and resends a message buffered while offline. Incoming
 * messages and signals are parsed into listener calls, and any parse failure goes to onError. A
 * disconnect event unregisters the handlers, closes the socket and drops the buffer; release
 * forgets the instance so the next getInstance opens a fresh socket.
 */
package com.welratec.android.rest;

import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.welratec.android.App;
import com.welratec.android.rest.pojo.response.ReceiveSignals;
import com.welratec.android.rest.pojo.socketPojo.SocketErrorPojo;
import com.welratec.android.utils.Const;

import java.util.UUID;

import org.json.JSONObject;

public class Messenger {
  private static final String TAG = Messenger.class.getSimpleName();
  private static final String AUTH = "auth=";
  private static final String JOIN = "join";

  private static final String SEND_SIGNAL = "sendSignal";
  private static final String SEND_MSG = "sendMessage";
  private static final String LEAVE = "leave";
  private static final String TYPE = "type";
  private static final String RECEIPT = "receipt";
  private static final String RECEIVE_MSG = "receiveMessages";
  private static final String RECEIVE_SIGNAL = "receiveSignals";

  private static final String RECEIVER_UUID = "receiverUUID";
  private static final String CONVERSATION = "conversation";
  private static final String TEXT = "text";
  private static final String TRANSLATED_TEXT = "translatedText";
  private static final String CLIENT_ID = "clientId";
  private static final String ITEM_ID = "itemId";
  private static final String CREATED_AT = "createdAt";
  private static final String MESSAGE_UUID = "uuid";
  private static final String SENDER = "sender";

  /**
   * These three are set only by init and go into the join, message and signal payloads; a null
   * value drops that key from the JSON.
   */
  private String convUUID;
  private String clientID;
  private String psychicUUID;
  /**
   * Holds at most one unsent message; a second send while still offline overwrites it.
   */
  private String notSentMessage;
  private String notSentItemID;
  private JSONObject notSentReceipt;
  private Socket socket;
  private Listener listener;

  private Emitter.Listener messageListener;
  private Emitter.Listener signalListener;
  private Emitter.Listener connectListener;
  private Emitter.Listener errorListener;
  private Emitter.Listener disconnectListener;


  public static final String TYPING_START = "typingStart";
  public static final String TYPING_END = "typingEnd";

  private static Messenger instance;

  public interface  Listener {
    void onJoined();
    void onDisconnected();
    void onError(Throwable throwable);
    void onSignalReceived(ReceiveSignals receiveSignals);
      void onMsgReceived(String textOriginal, String textTranslated, String sender, String msgTime, String msgUUID);
  }

  /**
   * The access token is read once here and sent as the auth query, so a new token takes effect
   * only after release and getInstance. forceNew keeps this socket off any manager shared for the
   * same URL, and only the websocket transport is allowed.
   */
  private Messenger() {
      try {
          IO.Options opt = new IO.Options();
          opt.forceNew = true;
          opt.query = AUTH+App.getInstance().getSession().getAccessToken();
          opt.transports = new String[]{"websocket"};
          socket = IO.socket(Const.CHAT_SERVER_URL, opt);
          initEventListeners();
      } catch (Exception e) {
          listener.onError(e);
      }
  }

  public static Messenger getInstance() {
      Log.d(TAG, "getInstance: ");
    if (instance == null) {
        instance = new Messenger();
    }
    return instance;
  }

  public void init(String convUUID,  String psychicUUID, String clientID) {
      Log.d(TAG, "init: ");
      this.convUUID = convUUID;
      this.psychicUUID = psychicUUID;
      this.clientID = clientID;
  }

  private void initEventListeners() {
      connectListener = this::handleOnConnected;
      disconnectListener = this::handleOnDisconnected;
      messageListener = this::onMessageCallback;
      signalListener = this::onSignalCallback;
      errorListener = this::handleOnError;
  }

  public void setListener(Listener listener) {
      this.listener = listener;
  }

  public void connect() {
      Log.d(TAG, "connect: ");

      // Handlers are added only while none are registered and removed on disconnect, so a call
      // while connecting or connected does not register any handler twice.
      if (!socket.hasListeners(RECEIVE_MSG)) {
          socket.on(Socket.EVENT_CONNECT, connectListener);
          socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
          socket.on(RECEIVE_MSG, messageListener);
          socket.on(RECEIVE_SIGNAL, signalListener);
          socket.on(Socket.EVENT_CONNECT_ERROR, errorListener);
          socket.on(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
          socket.on(Socket.EVENT_ERROR, errorListener);
      }
      socket.open();
      socket.connect();
  }

  /**
   * Runs on every successful connect. The join is emitted before resendMessage, so a buffered
   * message reaches the server after the client has joined the conversation.
   */
  private void handleOnConnected(Object... args) {
      Log.d(TAG, "handleOnConnected: ");

      try {
          JSONObject conn = new JSONObject();
          conn.put(CONVERSATION, convUUID);
          socket.emit(JOIN, conn);
          listener.onJoined();
          resendMessage();
      } catch (Exception e) {
          listener.onError(e);
      }
  }

  private void handleOnError(Object... args) {
      Log.d(TAG, "handleOnError: ");

      Log.d(TAG, "errorClass = " + args[0].getClass());
      Log.d(TAG, "errorString = " + args[0].toString());

      try {
          // The payload is a JSONObject {clientId, code, info}; anything else fails the cast or
          // getLong and that exception is reported instead.
          JSONObject payload = (JSONObject) args[0];
          SocketErrorPojo errorPojo = new SocketErrorPojo();
          // The code must be numeric and present or getLong throws, while info is optional.
          errorPojo.setCode(payload.getLong("code"));
          errorPojo.setInfo(payload.optString("info"));
          Log.d(TAG, "ksonObj = " + args[0].toString());
          listener.onError(errorPojo);
      } catch (Exception e) {
          Log.d(TAG, "error = " + e.getMessage());
          listener.onError(e);
      }
  }

  /**
   * Removes the same listener objects that connect registered, so the hasListeners check lets the
   * next connect add them again. The buffer is cleared so a message from an earlier session is not
   * resent later.
   */
  private void handleOnDisconnected(Object... args) {
      Log.d(TAG, "handleOnDisconnected: ");
      listener.onDisconnected();
      socket.off(Socket.EVENT_CONNECT, connectListener);
      socket.off(RECEIVE_SIGNAL, signalListener);
      socket.off(RECEIVE_MSG, messageListener);
      socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
      socket.off(Socket.EVENT_CONNECT_ERROR, errorListener);
      socket.off(Socket.EVENT_CONNECT_TIMEOUT, errorListener);
      socket.off(Socket.EVENT_ERROR, errorListener);
      socket.close();

      notSentMessage = null;
      notSentItemID = null;
      notSentReceipt = null;
  }

  private void onSignalCallback(Object[] args) {
      Log.d(TAG, "onSignalCallback: ");
    try {
        // Both type and sender must be strings in the payload; a missing key throws and goes to
        // onError.
        JSONObject signalObj = (JSONObject) args[0];
        listener.onSignalReceived(new ReceiveSignals(signalObj.getString(TYPE), signalObj.getString(SENDER)));
    } catch (Exception e) {
        listener.onError(e);
    }
  }

  private void onMessageCallback(Object[] args) {
      Log.d(TAG, "onMessageCallback: ");
    try {
        // Every getString throws when its key is missing, including conversation, which is only
        // logged. A message lacking any of these six keys is therefore reported through onError
        // instead of onMsgReceived.
        JSONObject messageObj = (JSONObject) args[0];
        Log.d(TAG, "onMessageCallback: sender = "+messageObj.getString(SENDER));
        Log.d(TAG, "onMessageCallback: sender = "+messageObj.getString(SENDER));
        Log.d(TAG, "onMessageCallback: uuid = "+messageObj.getString(MESSAGE_UUID));
        Log.d(TAG, "onMessageCallback: conversation = "+messageObj.getString(CONVERSATION));
        Log.d(TAG, "onMessageCallback: text = "+messageObj.getString(TEXT));
        Log.d(TAG, "onMessageCallback: translatedText = "+messageObj.getString(TRANSLATED_TEXT));
        Log.d(TAG, "onMessageCallback: createdAt = "+messageObj.getString(CREATED_AT));
    listener.onMsgReceived(
            messageObj.getString(TEXT),
            messageObj.getString(TRANSLATED_TEXT),
            messageObj.getString(SENDER),
            messageObj.getString(CREATED_AT),
            messageObj.getString(MESSAGE_UUID)
    );
    } catch (Exception e) {
      listener.onError(e);
    }
  }

  public void disconnect() {
      Log.d(TAG, "disconnect: ");
      socket.disconnect();
  }

  /**
   * Emits at once when connected. Otherwise it stores the message and calls connect, and
   * handleOnConnected sends it after the join.
   */
  public void sendMessage(String msg, String itemID, JSONObject receipt) {
    if(socket.connected()) {
        try {
            JSONObject emitMsg = new JSONObject();
            Log.d(TAG, "sendMessage: ");

            emitMsg.put(RECEIVER_UUID, psychicUUID);
            emitMsg.put(CONVERSATION, convUUID);
            emitMsg.put(TEXT, msg);
            // Each emit gets a new random clientId; a null itemID or receipt is left out of the
            // JSON.
            emitMsg.put(CLIENT_ID, UUID.randomUUID().toString());
            emitMsg.put(ITEM_ID, itemID);
            emitMsg.put(RECEIPT, receipt);
            socket.emit(SEND_MSG, emitMsg);
        } catch (Exception e) {
            Log.d(TAG, "sendMsg error = "+e.getMessage());
            listener.onError(e);
        }
    } else {
        notSentMessage = msg;
        notSentItemID = itemID;
        notSentReceipt = receipt;
        connect();
    }
  }

  /**
   * The buffer is cleared after the call, so a buffered message is tried once per successful
   * connect.
   */
  private void resendMessage() {
      if (notSentMessage != null) {
          sendMessage(notSentMessage, notSentItemID, notSentReceipt);
          notSentMessage = null;
          notSentItemID = null;
          notSentReceipt = null;
      }
  }
  /**
   * Unlike sendMessage, this neither checks the connection nor buffers the signal.
   */
  public void sendSignal(String signal) {
    try {
        JSONObject signalObj = new JSONObject();
        signalObj.put(CONVERSATION, convUUID);
        signalObj.put(TYPE, signal);
        signalObj.put(CLIENT_ID, clientID);
        socket.emit(SEND_SIGNAL, signalObj);
    } catch (Exception e) {
        listener.onError(e);
    }
  }

  /**
   * Cleanup does not happen here but in handleOnDisconnected, once the socket reports the
   * disconnect.
   */
  public void leaveConversation() {
      Log.d(TAG, "leaveConversation: ");
    try {
        JSONObject leaveConv = new JSONObject();
        leaveConv.put(CONVERSATION, convUUID);
        socket.emit(LEAVE, leaveConv);
        disconnect();
    } catch (Exception e) {
        listener.onError(e);
    }
  }

  public boolean isDisconnected() {
      // A null socket is treated as disconnected.
      return socket == null || !socket.connected();
  }

  /**
   * This only drops the static reference and does not disconnect the existing socket.
   */
  public static void release() {
      instance = null;
  }
}
