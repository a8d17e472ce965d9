/*
 * Lets a screen run online sync commands through OnlineService, a bound service reached over
 * Android Messengers. The constructor starts the bind, and onServiceConnected then stores the
 * service Messenger. After that, placeCommandCacheResult either answers from the CacheProvider or
 * posts the command with replyTo set to activityMessenger. Replies come back to IncomingHandler,
 * which caches results and forwards results and errors to the OnSyncClient. release unbinds when
 * the owner is done.
 */
package com.velbetra.agent.forms.OnSyncService;

import Common.CmnUtil;
import Common.Connectivity;

import BradeRio.Infrastructure.CacheProvider;
import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class OnlineServiceController {
   
   /**
    * Return codes of placeCommandCacheResult; getErrorText turns them into display text.
    */
   public static final int INT_SUCCESS_COMMAND_RESULT = 0;
   public static final int INT_COMMAND_LOAD_FROM_CACHE  = 1;
   public static final int INT_SERVER_NOT_BOUND = 2;
   public static final int INT_NOT_CONNECTED = 3;
   
   private final Context baseActivity;
   private ServiceConnection onSyncConnection;
   private final OnSyncClient client;
   private Messenger onSyncMessenger = null;
   /**
    * Handler() with no Looper attaches to the constructing thread's Looper, so service replies and
    * the resulting OnSyncClient callbacks run on that thread.
    */
   private final Messenger activityMessenger = new Messenger(new IncomingHandler());   
   private final Parameters pars = MnGlobals.getInstance().Pars;
   private final CacheProvider cache;
   /**
    * Becomes true only in onServiceConnected, which Android delivers after bindService returns.
    * Commands placed right after construction therefore get INT_SERVER_NOT_BOUND until
    * serviceConnected has fired.
    */
   private boolean isOnSyncBound;   
   /**
    * Records that bindService was called, so unbindService only unbinds a bind that was requested.
    */
   private boolean isBindRequested;
   
   public interface OnSyncClient{
      void commandReceived(OnSyncCommand command);      
      void serviceConnected();
      void serviceDisconnected();

      void commandError(Object key, Exception exception);
   }
   
   public OnlineServiceController(Context baseActivity, OnSyncClient client, CacheProvider cacheProvider){
      this.baseActivity = baseActivity;
      this.client = client;
      cache = cacheProvider;
      onSyncConnection = getServiceConnection();      
      bindService();
   }

   public boolean isServiceBounded() {
      return isOnSyncBound;
   }
   
   /**
    * Checks in order: cache hit, bound service, network. A hit is delivered synchronously through
    * commandReceived and returns 1. Otherwise, if the service is bound and the network is up
    * (Wi-Fi when OnlineSyncWifiOnly is set), the command is sent and 0 is returned; the result
    * arrives later through commandReceived or commandError. Example: with WifiOnly set and only
    * mobile data up, the result is INT_NOT_CONNECTED and nothing is sent.
    */
   public int placeCommandCacheResult(OnSyncCommand cmd) {
      int result = INT_SUCCESS_COMMAND_RESULT;
      OnSyncCommand cachedCmd = (OnSyncCommand)cache.fetchCachedResult(cmd.getKey());
      if (cachedCmd != null){
         client.commandReceived(cachedCmd);
         result = INT_COMMAND_LOAD_FROM_CACHE;
      }
      else if (!isOnSyncBound)
         result = INT_SERVER_NOT_BOUND;
      else if (!Connectivity.isConnected(baseActivity) || (pars.OnlineSyncWifiOnly && !Connectivity.isConnectedWifi(baseActivity)))
         result = INT_NOT_CONNECTED;
      else{
         // 0: place command in the service
         Message message = Message.obtain(null, Messaging.EXEC_ONLINE_CMD, cmd);
         sendServiceMessage(message);
      }
      return result;
   }
   
   /**
    * Does nothing while no service Messenger is held, so cancels issued before connection or after
    * disconnection are dropped.
    */
   public void cancelCommand(Object commandKey){
      // 4: cancel a single command
      if (onSyncMessenger == null)
         return;
      Message message = Message.obtain(null, Messaging.CANCEL_ONLINE_CMD, commandKey);
      sendServiceMessage(message);
   }
   
   public void cancelCommandGroup(Object groupKey){
      // 5: cancel a group of commands
      if (onSyncMessenger == null)
         return;
      Message message = Message.obtain(null, Messaging.CANCEL_ONLINE_CMD_GROUP, groupKey);
      sendServiceMessage(message);
   }
   
   public void removeCacheItem(Object commandKey){
      cache.remove(commandKey);
   }
   
   public void storeInCache(OnSyncCommand cmdToStore, Object commandKey){
      cache.saveToCache(commandKey, cmdToStore);
   }
   
   /**
    * Stores the result under its own key before notifying the client, so the next
    * placeCommandCacheResult with that key is served from the cache without contacting the
    * service.
    */
   private void messageReceived(Message msg){
      OnSyncCommand cmd = (OnSyncCommand)msg.obj;
      cache.saveToCache(cmd.getKey(), cmd);
      client.commandReceived(cmd);
   }
   
   private void messageError(Message msg){
      OnlineService.ErrorCommandResult errorResult = (OnlineService.ErrorCommandResult)msg.obj;
      client.commandError(errorResult.key, errorResult.exception);
   }

   private ServiceConnection getServiceConnection() {
      return new ServiceConnection() {
         
         @Override
         public void onServiceConnected(ComponentName className, IBinder service) {
            onSyncMessenger = new Messenger(service);         
            isOnSyncBound = true;
            client.serviceConnected();
         }
         
         @Override
         public void onServiceDisconnected(ComponentName className) {
            onSyncMessenger = null;
            isOnSyncBound = false;
            client.serviceDisconnected();
         }
      };
   }
   
   public void release(){
      unbindService();
   }
   
   /**
    * Skipped while already bound; BIND_AUTO_CREATE starts OnlineService if it is not running.
    */
   void bindService() {
      if (!isOnSyncBound){
         baseActivity.bindService(new Intent(baseActivity, OnlineService.class), onSyncConnection, Context.BIND_AUTO_CREATE);
         isBindRequested = true;
         Log.d("OnlineServiceController", "BindService");
      }
   }
      
   void unbindService() {
      if (isBindRequested){
         baseActivity.unbindService(onSyncConnection);
         isBindRequested = false;
         isOnSyncBound = false;
         Log.d("OnlineServiceController", "UnbindService");
      }
   }
   
   private void sendServiceMessage(Message message){
      try {
         // replyTo tells the service where to send results, which then reach IncomingHandler.
         message.replyTo = activityMessenger;
         onSyncMessenger.send(message);   
      } catch (RemoteException e) {
         // A failed send is only logged; no client callback is raised here.
         Log.e("Error", e.getMessage());
      }
   }
   
   class IncomingHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
          switch (msg.what) {
              case Messaging.MSG_COMMAND_COMPLETED: // command result received
                  messageReceived(msg);
                  break;
              case Messaging.MSG_COMMAND_ERROR: // command error
                 messageError(msg);
                      
              default:
                  super.handleMessage(msg);
          }
      }
  }   
   
   /**
    * Maps placeCommandCacheResult codes to text. 0 and 1 give the empty string, 2 and 3 give
    * localized strings looked up by key, and any other value gives the fixed fallback text.
    */
   public static String getErrorText(int result) {
      String txt = CmnUtil.EmptyString;      
      switch (result) {
      case OnlineServiceController.INT_SUCCESS_COMMAND_RESULT:
      case OnlineServiceController.INT_COMMAND_LOAD_FROM_CACHE:
         txt = CmnUtil.EmptyString;
         break;
      case OnlineServiceController.INT_NOT_CONNECTED:            
         txt = MnGlobals.str("osc_not_connected");
         break;
      case OnlineServiceController.INT_SERVER_NOT_BOUND:
         txt = MnGlobals.str("osc_server_not_bound");
         break;
      default:
         txt = "Error create command";
         break;   
      }         
      return txt;
   }   
   
   
   
}
