package obbetec;

/**
 *
 * Includes user information used by client.
 */
class User
{
   /**
    * Both fields default to 0, and the constructor always sets them.
    */
   int clientid=0;
   int flag=0;
   String alias;
   String uid;
   /**
    * Muting is local client state only; nothing here sends it anywhere.
    */
   private boolean muted; // this boolean if the user is muted

   /** returns if the user is muted
    *
    * @return boolean indicating if user is muted
    */
   public boolean getMuted()
   {
      return this.muted;
   }

   /**
    * mutes, (or unmutes) the user.
    * @param muted should the user be muted (true) or unmuted (false)
    */
   public void setMuted(boolean muted)
   {
      this.muted = muted;
   }

   /** User, basic constructor
    * @param clientid client ID
    * @param flag flag indicating user state
    * @param alias user nickname
    * @param uid users uid
    */
   public User(int clientid, int flag, String alias, String uid)
   {
      this.clientid=clientid;
      this.flag=flag;
      this.alias=alias;
      this.uid=uid;
      this.muted = false;
   }
}
