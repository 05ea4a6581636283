/*
 * Stores text messages as one <id>.txt file each in a folder and keeps a two-level index beside
 * them. names.idx maps each sender or recipient name, tab-separated, to a midx_N.idx file that
 * lists MessageHeader lines for that name. init reads names.idx into msgsbyname and calls
 * createIndex when names.idx is missing or unreadable; the instance lookups throw until init has
 * run. The static addMessage appends to both index levels as messages arrive, while
 * loadMessageIndex and init drop entries whose files have gone. Every index rewrite and append
 * runs under the class-wide idxlock.
 */
package jalratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import obbetec.Debug;

class DiskMessageStore {

    static final String nameindex = "names.idx";
    /**
     * Static, so every instance and the static add and clear methods serialize index writes on the
     * same monitor.
     */
    private static Object idxlock = new Object();

    /**
     * Matches names ending in "idx" in any case, which covers names.idx and every midx_N.idx file.
     */
    static FilenameFilter filteridx = new FilenameFilter() {
	public final boolean accept(File f, String n) {
	    return n.toLowerCase().endsWith("idx");
	}
    };

    static FilenameFilter filtertxt = new FilenameFilter() {
	public final boolean accept(File f, String n) {
	    return n.toLowerCase().endsWith("txt");
	}
    };

    /**
     * Set by init: true groups messages under the From address, false under the To address.
     */
    private boolean indexbyfrom;
    File rootpath;
    /**
     * Null until init runs; maps each name to the File of its message index, and the null check
     * guards every public instance lookup.
     */
    Hashtable msgsbyname = null;

    /**
     * Falls back to up to 80 leading characters of the body, "No Subject" for an empty body, or
     * "Voicemail", when the subject is missing or empty; e.g. a 200-character body yields its
     * first 80 characters. Newlines are stripped from the result in every case.
     */
    private static final String makeSubject(TextMessage m) {
	String subj = m.getSubject();
	if (subj == null || subj.length() < 1) {
	    if (!m.isVoicemail()) {
		String body = m.getBody();
		StringBuffer b = new StringBuffer(80);
		int blen = body.length();
		if (blen > 80)
		    blen = 80;
		if (blen > 0) {
		    b.setLength(0);
		    b.append(body.substring(0, blen));
		    subj = b.toString();
		}
		else
		    subj = "No Subject";
	    }
	    else
		subj = "Voicemail";
	}
	return TextMessage.stripNL(subj);
    }

    /**
     * Called only with idxlock held. Needs names.idx to exist already and returns false otherwise,
     * so messages added before the first createIndex are indexed only by a later rebuild.
     */
    private static final boolean addToIndex(File path, TextMessage m, 
					    boolean indexbyfrom) {

	// open the name index file

	File f = new File(path, nameindex);
	if (!f.exists()) {
	    Debug.TRACE("No index file to append to: " + f);
	    return false;
	}

	String from = m.getFrom();
	String to = m.getTo();
	String id = m.getMessageID();
	String subj = m.getSubject();
	String date = m.getDate();
	String name = (indexbyfrom ? from : to);

	// read it to find the name in the index
	String lastname = null;
	File fni = null;
	BufferedReader input = null;
	try {
	    input = new BufferedReader(new FileReader(f));
	    while (input.ready()) {
		String ln = input.readLine();
		if (ln == null || ln.length() == 0)
		    throw new IllegalStateException("blank line");

		String toks[] = MyUtils.readTokens(ln, "\t");
		if (toks.length != 2)
		    throw new IllegalStateException("line does not have" +
						    " 2 fields");

		// The name match ignores case; when nothing matches, lastname is left holding the file
		// name from the last line.
		String nm = toks[0];
		lastname = toks[1];
		if (nm.equalsIgnoreCase(name)) {
		    fni = new File(path, lastname);
		    break;
		}
	    }
	}
	catch (IllegalStateException e) {
	    Debug.TRACE("Name Index file corrupted: " + f + ": " +
			e.getMessage());
	    return false;
	}
	catch (IOException e) {
	    Debug.TRACE("Unable to open or read: " + f + ": " +
			e.getMessage());
	    return false;
	}
	finally {
	    if (input != null) {
		try {
		    input.close();
		}
		catch (IOException e) { }
	    }
	    input = null;
	}

	// if didn't find the name in the index, then add it

	if (fni == null) {

	    // find the last file index # used

	    int cnt = Integer.parseInt(lastname.substring(5,
					       lastname.length() - 4));

	    // determine next filename to use

	    String tfn = "midx_" + String.valueOf(++cnt) + ".idx";
	    // The number comes from the last line's file name: for midx_7.idx, substring(5, length -
	    // 4) gives 7, so midx_8.idx is tried first. Lines are not kept in number order, so the
	    // loop below steps past any file that already exists.
	    fni = new File(path, tfn);
	    while (fni.exists()) {
		Debug.TRACE(fni + ": exists, creating another one");
		tfn = "midx_" + String.valueOf(++cnt) + ".idx";
		fni = new File(path, tfn);
	    }

	    // add it to the name index

	    BufferedWriter output = null;
	    try {
		// Opens names.idx in append mode, so earlier entries stay and the new name becomes the
		// last line.
		output = new BufferedWriter
		    (new FileWriter(f.toString(), true));
		output.write(name);
		output.write("\t");
		output.write(fni.getName());
		output.write("\n");
		output.close();
	    }
	    catch (IOException ex) {
		Debug.TRACE("Unable to open or write: " + f + ": " +
			    ex.getMessage());
		return false;
	    }
	    finally {
		if (output != null) try { output.close(); } catch (IOException e) { }
	    }
	    Debug.TRACE("Added name: " + name + ", to name index file: " 
			+ f);
	}

	// add the message to the file index

	MessageHeader mh = new MessageHeader();
	mh.setID(id);
	mh.setSubject(subj);
	mh.setDate(date);
	// The header is built from the raw subject, not makeSubject, and goes out as one line.
	String s = mh.write();

	BufferedWriter output = null;
	try {
	    // Append mode creates the file when the name is new and otherwise adds after the name's
	    // existing headers.
	    output = new BufferedWriter
		(new FileWriter(fni.toString(), true));
	    output.write(s);
	    output.write("\n");
	    output.close();
	}
	catch (IOException ex) {
	    Debug.TRACE("Unable to open or write: " + fni + ": " +
			ex.getMessage());
	    return false;
	}
	finally {
	    if (output != null) try { output.close(); } catch (IOException e) { }
	}
	Debug.TRACE("Added msg: " + id + 
		    ", to message index file: " + fni);
	return true;
    }

    /**
     * Replaces f with one line per header, in vector order; an empty vector deletes the file
     * instead and counts as success. Progress advances once per header.
     */
    private final boolean writeMessageIndexFile
	(File f, Vector v, MyProgressInterface pm) {

	if (v.size() == 0) {
	    Debug.TRACE("Deleting index file: " + f);
	    f.delete();
	    return true;
	}

	if (pm != null) {
	    pm.init(0, v.size());
	    pm.setNote("Writing Message Index File");
	}

	Debug.TRACE("Writing Message index file: " + f);
	BufferedWriter output = null;
	try {
	    // FileWriter without append truncates any earlier content.
	    output = new BufferedWriter(new FileWriter(f));
	}
	catch (IOException ex) {
	    Debug.TRACE("Unable to open for write: " + f + ": " +
			ex.getMessage());
	    return false;
	}

	for (int i = 0; i < v.size(); ++i) {
	    MessageHeader mh = (MessageHeader)v.elementAt(i);
	    String s = mh.write();
	    try {
		output.write(s);
		output.write("\n");
	    }
	    catch (IOException ex) {
		Debug.TRACE("Unable to write: " + f + ": " + ex.getMessage());
		// Closes the writer; the partly written file stays on disk.
		try {
		    output.close();
		}
		catch (IOException e) { }
		return false;
	    }
	    if (pm != null)
		pm.update(i);
	}
	try {
	    output.close();
	}
	catch (Exception ex) {
	    return false;
	}

	if (pm != null)
	    pm.done();

	Debug.TRACE("wrote Indexed " + v.size() + " messages");
	return true;
    }

    /**
     * Rewrites names.idx in Hashtable enumeration order, so the line order, and which file
     * addToIndex treats as last, need not follow the file numbers. An empty map deletes names.idx
     * and returns true.
     */
    private final boolean writeNameIndexFile
	(File path, Hashtable h, MyProgressInterface pm) {

	File fnidx = new File(path, nameindex);

	if (h.size() == 0) {
	    Debug.TRACE("Deleting index file: " + fnidx);
	    fnidx.delete();
	    return true;
	}

	if (pm != null) {
	    pm.init(0, h.size());
	    pm.setNote("Writing Name Index File");
	}

	Debug.TRACE("Writing name index file: " + fnidx);
	BufferedWriter output = null;
	try {
	    output = new BufferedWriter(new FileWriter(fnidx));
	}
	catch (IOException ex) {
	    Debug.TRACE("Unable to open for write: " + fnidx + ": " +
			ex.getMessage());
	    return false;
	}

	int cnt = 0;
	Enumeration e = h.keys();
	while (e.hasMoreElements()) {
	    String name = (String)e.nextElement();
	    File f = (File)h.get(name);
	    try {
		output.write(name);
		output.write("\t");
		output.write(f.getName());
		output.write("\n");
	    }
	    catch (IOException ex) {
		Debug.TRACE("Unable to write: " + fnidx + ": " +
			    ex.getMessage());
		try {
		    output.close();
		}
		catch (IOException ex2) { }
		return false;
	    }
	    ++cnt;
	    if (pm != null)
		pm.update(cnt);
	}
	try {
	    output.close();
	}
	catch (Exception ex) {
	    return false;
	}

	if (pm != null)
	    pm.done();
	return true;
    }

    /**
     * Rebuilds both index levels from scratch. It deletes every file the idx filter matches and
     * parses each .txt file into a header grouped by name. Then, under idxlock, it writes
     * midx_1.idx, midx_2.idx and so on, one per name, followed by names.idx. Returns true with no
     * index written when the folder has no message files.
     */
    public boolean createIndex(MyProgressInterface pm) {

	// cleanup everything

	String fns[] = rootpath.list(filteridx);
	if (fns != null) {
	    int n = fns.length;
	    for (int i = 0; i < n; ++i) {
		File mf = new File(rootpath, fns[i]);
		mf.delete();
	    }
	}

	// process message files to build index

	int cnt = 0;
	Hashtable msgs = null;
	fns = rootpath.list(filtertxt);
	if (fns == null || fns.length < 1) {
	    Debug.TRACE("No message files in directory: " + rootpath);
	    return true;
	}

	if (pm != null) {
	    pm.init(0, fns.length + 1);
	    pm.setNote("Creating Index");
	}

	msgs = new Hashtable(fns.length);
	for (int i = 0; i < fns.length; ++i) {
	    if (pm != null) {
		// A true result from update means cancel; returning here leaves the folder with its old
		// index files already deleted.
		if (pm.update(i + 1)) {
		    cnt = 0;
		    return false;
		}
	    }

	    File f = new File(rootpath, fns[i]);

	    // The buffer is sized by the file's byte length; off counts the characters actually read,
	    // and only those are parsed, since multi-byte text decodes into fewer chars than len.
	    int len = (int)f.length();
	    if (len <= 0)
		continue;
	    char[] buf = new char[len];
	    int off = 0;
	    int size = len;
	    BufferedReader input = null;
	    try {
		input = new BufferedReader(new FileReader(f));
		while (input.ready()) {
		    int n = input.read(buf, off, size);
		    if (n <= 0)
			break;
		    off += n;
		    size -= n;
		}
		TextMessage curmsg = new TextMessage(new String(buf, 0, off));
		// Files that do not parse are skipped; the continue still runs the finally block that
		// closes the reader.
		if (!curmsg.parse())
		    continue;

		String from = curmsg.getFrom();
		String to = curmsg.getTo();
		String id = curmsg.getMessageID();
		String subj = makeSubject(curmsg);
		String date = curmsg.getDate();
		String name = (indexbyfrom ? from : to);

		MessageHeader mh = new MessageHeader();
		mh.setID(id);
		mh.setSubject(subj);
		mh.setDate(date);

		// Messages sharing a name share one vector; e.g. three files from one sender become three
		// headers in that sender's midx file.
		Vector v = (Vector)msgs.get(name);
		if (v == null) {
		    v = new Vector(20);
		    msgs.put(name, v);
		}
		v.addElement(mh);
		++cnt;
	    }
	    catch (IOException e) {
		Debug.TRACE("Unable to open or read: " + f + ": " +
			    e.getMessage());
		continue;
	    }
	    finally {
		if (input != null) {
		    try {
			input.close();
		    }
		    catch (IOException e) { }
		}
		input = null;
	    }
	}

	if (pm != null)
	    pm.done();

	synchronized(idxlock) {

	    // create Index files

	    int ncnt = 1;
	    // Records which midx file each name received, so names.idx can be written after all of
	    // them.
	    Hashtable namehash = new Hashtable(msgs.size());
	    if (pm != null) {
		pm.init(0, msgs.size() + 1);
		pm.setNote("Writing Index");
	    }

	    Enumeration e = msgs.keys();
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		Vector v = (Vector)msgs.get(name);
		// Numbers follow enumeration order from 1, so with two names the files are midx_1.idx and
		// midx_2.idx.
		String tfn = "midx_" + String.valueOf(ncnt) + ".idx";
		File f = new File(rootpath, tfn);
		namehash.put(name, f);
		if (!writeMessageIndexFile(f, v, null)) {
		    Debug.TRACE("Unable to write messageindexfile");
		    if (pm != null)
			pm.done();
		    return false;
		}
		else {
		    ++ncnt;
		    if (pm != null)
			pm.update(ncnt);
		}
	    }

	    if (!writeNameIndexFile(rootpath, namehash, null)) {
		Debug.TRACE("Unable to write nameindexfile");
		if (pm != null)
		    pm.done();
		return false;
	    }
	    if (pm != null)
		pm.done();
	}
	return true;
    }

    /**
     * Reads the midx file recorded for nm and adds to v each header whose .txt file still exists.
     * Returns false when nm has no index, the file is empty, or reading fails.
     */
    private final boolean loadMessageIndex(String nm, Vector v, 
					   MyProgressInterface pm) {

	File f = (File)msgsbyname.get(nm);
	if (f == null) {
	    Debug.TRACE("No message index for: " + nm);
	    return false;
	}
	Debug.TRACE("Reading Message Index file: " + f + ", for: " + nm);

	int len = (int)f.length();
	if (len <= 0)
	    return false;

	if (pm != null) {
	    pm.init(0, len);
	    pm.setNote("Reading Message Index");
	}
	if (v != null) {
	    // Presizes for roughly one header per 60 characters of index file.
	    v.ensureCapacity(len / 60);
	}

	boolean error = false;

	// read the index file to get the message id's of the messages
	// to load

	boolean dirty = false;
	File tf;
	int off = 0;
	int cnt = 0;
	BufferedReader input = null;
	try {
	    input = new BufferedReader(new FileReader(f));
	    while (input.ready()) {

		String ln = input.readLine();
		if (ln == null || ln.length() == 0)
		    throw new IllegalStateException("blank line");

		// Progress counts characters, adding one for the newline that readLine drops, to match the
		// file length given to init.
		off += ln.length() + 1;

		// If cancelled, the loop stops early, and the index is not rewritten from the headers read
		// so far.
		if (pm != null && pm.update(off)) {
		    dirty = false;
		    break;
		}

		MessageHeader mh = MessageHeader.read(ln);

		String id = mh.getID();
		// Headers whose message file is gone are skipped and mark the index dirty, e.g. after
		// deleteMessage removed only the .txt file.
		tf = new File(rootpath, id + ".txt");
		if (!tf.exists()) {
		    Debug.TRACE("File: " + id + ", in Index but does not exist: "
				+ f);
		    dirty = true;
		    continue;
		}
		if (v != null)
		    v.addElement(mh);
		++cnt;
	    }
	}
	catch (IllegalStateException e) {
	    Debug.TRACE("Index file corrupted: " + f + ": " + e.getMessage());
	    error = true;
	}
	catch (IOException e) {
	    Debug.TRACE("Unable to open or read: " + f + ": " + e.getMessage());
	    error = true;
	}
	catch (Exception e) {
	    Debug.TRACE("General exception: " + f + ": " + e.getMessage());
	    error = true;
	}
	finally {
	    if (input != null) {
		try {
		    input.close();
		}
		catch (IOException e) { }
	    }
	    input = null;
	}

	// A dirty index is rewritten from v, which now holds only surviving headers; if none survive,
	// the file is deleted.
	if (!error && dirty) {
	    synchronized(idxlock) {
		writeMessageIndexFile(f, v, pm);
	    }
	}
	if (pm != null)
	    pm.done();

	Debug.TRACE("Loaded " + cnt + " indexed messages");
	return (!error);
    }

    /**
     * Must run before any instance lookup. When names.idx is missing, it builds the index if
     * message files exist and returns true with an empty map if there are none. Lines naming a
     * missing midx file are dropped, and names.idx is rewritten without them.
     */
    public boolean init(boolean indexbyfrom, MyProgressInterface pm) {

	if (msgsbyname != null)
	    msgsbyname.clear();

	this.indexbyfrom = indexbyfrom;
	msgsbyname = new Hashtable(100);
   
	int cnt = 0;

	// check if index files exist

	File fnidx = new File(rootpath, nameindex);
	if (!fnidx.exists()) {

	    String fns[] = rootpath.list(filtertxt);
	    if (fns == null || fns.length < 1) {
		Debug.TRACE("No message files in directory: " + rootpath);
		return true;
	    }

	    Debug.TRACE("Building index files in directory: " + rootpath);
	    if (!createIndex(pm))
		return false;

	    if (!fnidx.exists()) {
		Debug.TRACE("Still No index files in directory: " + rootpath);
		return false;
	    }
		
	}

	// load the index file of names + index file name

	int len = (int)fnidx.length();
	// An empty names.idx returns false with msgsbyname left empty.
	if (len <= 0)
	    return false;

	if (pm != null) {
	    pm.init(0, len);
	    pm.setNote("Reading Name Index");
	}

	// read the index file to get the list of names with the
	// index file where the messages are indexed

	boolean dirty = false;
	boolean error = false;
	int off = 0;
	BufferedReader input = null;
	try {
	    input = new BufferedReader(new FileReader(fnidx));
	    while (input.ready()) {

		String ln = input.readLine();
		if (ln == null || ln.length() == 0)
		    throw new IllegalStateException("blank line");

		off += ln.length() + 1;
		if (pm != null) {
		    pm.update(off);
		}

		String toks[] = MyUtils.readTokens(ln, "\t");
		if (toks.length != 2)
		    throw new IllegalStateException("line does not have 2 fields");

		String nm = toks[0];
		File fni = new File(rootpath, toks[1]);
		if (!fni.exists()) {
		    Debug.TRACE("Index File: " + fni + ", in name Index but does not exist: " + nm);
		    dirty = true;
		    continue;
		}
		msgsbyname.put(nm, fni);
		++cnt;
	    }
	}
	catch (IllegalStateException e) {
	    Debug.TRACE("Name Index file corrupted: " + fnidx + 
			": " + e.getMessage());
	    error = true;
	}
	catch (IOException e) {
	    Debug.TRACE("Unable to open or read: " + fnidx + 
			": " + e.getMessage());
	    error = true;
	}
	finally {
	    if (input != null) {
		try {
		    input.close();
		}
		catch (IOException e) { }
	    }
	    input = null;
	}

	// A corrupt or unreadable names.idx triggers a full rebuild, but the result is still false and
	// msgsbyname keeps only the lines read before the failure, so init must be called again to
	// load the rebuilt index.
	if (error) {
	    // if there was a problem, try to rebuild the whole thing

	    createIndex(pm);
	    return false;
	}
	if (dirty) {
	    synchronized(idxlock) {
		writeNameIndexFile(rootpath, msgsbyname, pm);
	    }
	}
	return true;
    }

    /**
     * Returns an empty array both when name has no index and when its index holds no existing
     * messages.
     */
    public MessageHeader[] getMessageHeaders(String name, 
					     MyProgressInterface pm) {
	if (msgsbyname == null)
	    throw new IllegalStateException("init not called");

	Vector v = new Vector();
	if (!loadMessageIndex(name, v, pm) || v.isEmpty())
	    return new MessageHeader[0];

	MessageHeader[] ta = new MessageHeader[v.size()];
	v.copyInto(ta);
	return ta;
    }

    /**
     * Loads each indexed message through getMessageByID; an element is null where that message
     * file cannot be read.
     */
    public TextMessage[] getMessages(String name, MyProgressInterface pm) {
	if (msgsbyname == null)
	    throw new IllegalStateException("init not called");

	Vector v = new Vector();
	if (!loadMessageIndex(name, v, pm) || v.isEmpty())
	    return new TextMessage[0];

	TextMessage[] ta = new TextMessage[v.size()];
	for (int i = 0; i < v.size(); ++i) {
	    String id = ((MessageHeader)v.elementAt(i)).getID();
	    ta[i] = getMessageByID(id);
	}
	return ta;
    }

    public TextMessage getMessageByID(String id) {
	if (msgsbyname == null)
	    throw new IllegalStateException("init not called");

	return getMessageByID(rootpath.toString(), id);
    }

    /**
     * Reads <id>.txt from folder and returns null when the read fails. A message lacking an ID
     * gets a generated one in memory only; the file is not rewritten.
     */
    public static TextMessage getMessageByID(String folder, String id) {
	File f = new File(folder, id + ".txt");
	TextMessage m = new TextMessage();
	if (m.read(f)) {
	    String msgid = m.getMessageID();
	    if (msgid == null) {
		System.out.println("getMessageByID: No message id");
		msgid = m.createID();
		m.setMessageID(msgid);
	    }
	    return m;
	}
	return null;
    }

    /**
     * Lists IDs by cutting the last four characters from each matching file name, e.g. abc123.txt
     * gives abc123.
     */
    public static String[] getAllMessageIDs(String folder, 
					    MyProgressInterface pm) {
	File f = new File(folder);
	String[] fns = f.list(filtertxt);
	if (fns != null) {
	    String ids[] = new String[fns.length];
	    int n = fns.length;
	    for (int i = 0; i < n; ++i) {
		File fn = new File(fns[i]);
		String id = fn.getName();
		ids[i] = id.substring(0, id.length() - 4);
	    }
	    return ids;
	}
	return new String[0];
    }

    private final void sort(String c[]) {
	MyUtils.qsort(c);
    }

    /**
     * Returns the indexed names sorted by MyUtils.qsort.
     */
    public String[] getMessageNames(MyProgressInterface pm) {
	if (msgsbyname == null)
	    throw new IllegalStateException("init not called");

	if (msgsbyname.size() == 0)
	    return new String[0];

	String keys[] = new String[msgsbyname.size()];
	Enumeration e = msgsbyname.keys();
	int i = 0;
	while (e.hasMoreElements()) {
	    keys[i++] = (String)e.nextElement();
	}
	sort(keys);
	return keys;
    }

    /**
     * Deletes every entry in the folder, message and index files alike, under idxlock so no index
     * write interleaves.
     */
    public static void clearMessages(String path) {
	synchronized(idxlock) {
	    int n;
	    File d = new File(path);
	    String fns[] = d.list();
	    if (fns != null) {
		n = fns.length;
		for (int i = 0; i < n; ++i) {
		    File mf = new File(path, fns[i]);
		    mf.delete();
		}
	    }
	}
    }

    /**
     * True only for a non-empty string of hex digits in either case: a1F3 passes, while a1-3 and
     * the empty string fail.
     */
    public static boolean checkMsgID(String msgid) {
        String goodChars = "0123456789abcdefABCDEF";
	if (msgid == null)
	    return false;
	int n = msgid.length();
	if (n == 0)
	    return false;
	for (int i = 0; i < n; ++i) {
	    char c = msgid.charAt(i);
	    if (goodChars.indexOf(c) == -1)
		return false;
	}
	return true;
    }

    /**
     * Creates the folder if needed, though mkdir makes only the last level. Replaces a missing or
     * non-hex ID with a generated one, writes <id>.txt, and appends to the index only when that
     * file is new. Returns true once the file is written, whatever addToIndex reports.
     */
    public static boolean addMessage(String folder, TextMessage m, 
				     boolean indexbyfrom) {

	File path = new File(folder);
	if (!path.isDirectory() && !path.mkdir()) {
	    Debug.TRACE("Failed to create directory: " + path);
	    return false;
	}

	String msgid = m.getMessageID();
	if (msgid == null) {
	    System.out.println("addMessage: No message id");
	    msgid = m.createID();
	    m.setMessageID(msgid);
	}
	if (!checkMsgID(msgid)) {
	    System.out.println("addMessage: Bad message id: " + msgid);
	    msgid = m.createID();
	    m.setMessageID(msgid);
	}
	File f = new File(path, msgid + ".txt");
	// An existing file with the same ID is overwritten; its header is already in the index.
	boolean exists = f.exists();
	if (exists) {
	    Debug.TRACE("File Exists: " + f);
	}
	if (!m.write(f)) {
	    Debug.TRACE("Unable to write: " + f);
	    return false;
	}

	synchronized(idxlock) {
	    if (!exists)
		addToIndex(path, m, indexbyfrom);
	}
	Debug.TRACE("Added Message file: " + f);
	return true;
    }

    public boolean deleteMessage(String id) {
	if (msgsbyname == null)
	    throw new IllegalStateException("init not called");

	return deleteMessage(rootpath.toString(), id);
    }

    /**
     * Removes only the .txt file; the index entry stays until loadMessageIndex finds the file
     * missing and rewrites that name's index.
     */
    public static boolean deleteMessage(String path, String id) {
	File f = new File(path, id + ".txt");
	boolean stat = f.delete();
	Debug.TRACE("Deleted " + f + " " + stat);
	return stat;
    }

    /**
     * Only records the folder; init must run before the instance lookup methods.
     */
    public DiskMessageStore(String path) {
	rootpath = new File(path);
    }

}
