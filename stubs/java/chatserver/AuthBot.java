/*
 * Stand-in for authbot1, the sign-in robot of the chat server (a small replacement, not the real one),
 * living inside the chat server stand-in: an in-memory table uid -> password hash (and last alias),
 * an EC key pair made at start, and the answers MVCHAT expects of "authbot1".
 */
package chatserver;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mycrypto.MyCrypto;
import obbetec.MVChatBean.MVCHAT;

public class AuthBot {
  /** What encrypted system messages carried, one String[] per message (test-visible). */
  public final List<String[]> decrypted = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, String> hashes = new HashMap<>(), aliases = new HashMap<>();
  private final KeyPair keys;
  private MVCHAT hasher;

  AuthBot() {
    try {
      keys = MyCrypto.makeKeyPair(MyCrypto.CURVE);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Registers an unknown uid; false when a known uid comes with another hash. */
  boolean login(String uid, String alias, String hash) {
    String h = hashes.putIfAbsent(uid, hash);
    if (h != null && !h.equals(hash)) return false;
    aliases.put(uid, alias);
    return true;
  }

  void sendKey(ChatServer.Client c) {
    c.sendSys("authbot1", MVCHAT.GETPUBLICKEY_SYSMSG, keys.getPublic().getEncoded(), MyCrypto.CURVE.getBytes());
  }

  private String uidOf(String name) {
    if (hashes.containsKey(name)) return name;
    for (Map.Entry<String, String> e : aliases.entrySet()) if (e.getValue().equals(name)) return e.getKey();
    return null;
  }

  void handle(ChatServer.Client c, int kind, Object[] p) {
    if (kind == MVCHAT.CHECKUSER_SYSMSG || kind == MVCHAT.GETUSERID_SYSMSG) {
      String n = (String) p[0], u = uidOf(n);
      String ok = u != null ? "OK" : "NOTFOUND";
      if (kind == MVCHAT.CHECKUSER_SYSMSG) c.sendSys("authbot1", kind, ok, n);
      else c.sendSys("authbot1", kind, ok, n, u != null ? u : "");
      return;
    }
    String[] s = decrypt(p);
    if (s == null) { c.sendSys("authbot1", kind, "ERROR"); return; }
    if (kind == MVCHAT.SETUSERDATABASE_SYSMSG) { // [username(uid), password]
      if (hasher == null) hasher = new MVCHAT();
      hashes.put(s[0], hasher.hashPassword(s[1]));
      c.sendSys("authbot1", kind, "OK", s[0]);
    } else {
      decrypted.add(s);
      c.sendSys("authbot1", kind, "OK");
    }
  }

  /** p = [A id, A enc...]: the plain texts, or null when anything does not decrypt. */
  private String[] decrypt(Object[] p) {
    if (p.length < 2 || !(p[0] instanceof byte[])) return null;
    byte[] secret = MyCrypto.deriveSecret(keys.getPrivate(), (byte[]) p[0]);
    if (secret == null) return null;
    MyCrypto mc = new MyCrypto(secret);
    String[] s = new String[p.length - 1];
    for (int i = 1; i < p.length; i++) {
      byte[] d = p[i] instanceof byte[] ? mc.decrypt((byte[]) p[i]) : null;
      if (d == null) return null;
      s[i - 1] = new String(d);
    }
    return s;
  }
}
