package obbetec;

import obbetec.MVChatBean.MVCHAT;

/**
 *
 *  Polling thread, from here we decide if we should detect if UDP Heartbeats have been received when we request them.
 */
class PollThread extends Thread
{
   public volatile boolean running=true;
   private ObbeTec parent;
   private MVCHAT mvc;

   public void run()
   {
      // Set while a TCP heartbeat gap is being reported, so recovery is announced only once, with
      // a delta of 0.
      boolean dolb = false;
      while (running)
      {
         long current=0, tcpdelta=0, udpdelta=0;

         // Sleep a bit
         try
         {
            // A check runs every 10 seconds. An interrupt ends the thread, as does clearing
            // running.
            Thread.sleep(10000);
         }
         catch (Exception stopex)
         {
            Debug.TRACE("got exception in PollThread:" + stopex.getMessage());
            break;
         }

         // heartbeat
         parent.doHeartbeatSend();

         //If a lack of heartbeat is seen, broadcast it.
         current = System.currentTimeMillis();
         tcpdelta = current - parent.lastTCPHB;
         // A lastTCPHB of 0 means no heartbeat has been seen yet, so no loss is reported. The
         // limit is 20 seconds, which is two poll periods.
         if (parent.lastTCPHB!=0 && tcpdelta > 20000)
         {
            Debug.TRACE("Did not get TCP HB within: "+tcpdelta+" ms");
            mvc.fireLostHeartbeat(tcpdelta);
            dolb=true;
         }
         else if (parent.lastTCPHB!=0 && dolb)
         {
            mvc.fireLostHeartbeat(0);
            dolb = false;
         }
         if (!parent.usetcp)
         {
            udpdelta = current - parent.lastUDPHB;
            // If UDP heartbeats stop for 30 seconds, the client falls back to TCP and reports a
            // possible firewall problem.
            if (parent.lastUDPHB!= 0 && udpdelta > 30000)
            {
               Debug.TRACE("Did not get UDP HB within: "+udpdelta+" ms, switching back to TCP");
               // If was using UDP, and switch to TCP, notify of firewall issues.
               parent.setUDP(0);
               mvc.fireFirewallNotify(true);
            }
         }
      }
   }

   PollThread(ObbeTec c, MVCHAT mv)
   {
      super("Poll Thread");
      running=true;
      parent = c;
      mvc = mv;
   }
}
