/*
 * Stand-in for billing1, the billing robot of the chat server (a small replacement, not the real one):
 * it always answers that there are no payments, unless a test added rows with addRows.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Billing {
  private final Map<String, List<String>> rows = new HashMap<>();

  /** Payment rows for uid: a tab separated header line, then tab separated rows. */
  public synchronized void addRows(String uid, String header, String... lines) {
    rows.computeIfAbsent(uid, k -> new ArrayList<>(List.of(header))).addAll(List.of(lines));
  }

  /** Answers the asker's kind with F [C "OK", C uid, C header, C row...]. */
  synchronized void handle(ChatServer.Client c, int kind) {
    List<Object> a = new ArrayList<>(List.of("OK", c.uid));
    a.addAll(rows.getOrDefault(c.uid, List.of()));
    c.sendSys("billing1", kind, a.toArray());
  }
}
