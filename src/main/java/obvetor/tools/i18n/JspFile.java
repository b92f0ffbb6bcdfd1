/*
 * Scans one JSP file byte by byte and collects, for each target file named by an xltFile tag, the
 * text between each opening and closing xlt tag paired with that tag's ref attribute. parseFile
 * copies characters into xldata while capture is set and hands each '<' to checkForTags. That
 * method dispatches either to readJspTag for <% %> constructs or to checkForNamedTag, readNamedTag
 * and flushNamedTag for prefix:name tags. A taglib directive whose uri ends in /blx.tld changes
 * the prefix that later tags must carry, so it has to come before those tags. Results go into
 * data, local to this instance, and into allFiles, shared by the caller, which lists every JspFile
 * that declared each target.
 */
package obvetor.tools.i18n;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class JspFile {
	
	String application;
	/**
	 * Keys are lowercased, trimmed target names; each value alternates ref and text: [ref1, text1,
	 * ref2, text2].
	 */
	Hashtable data = new Hashtable();
	/**
	 * The vector of the open xltFile block; null outside a block or when the block lacked a file
	 * attribute.
	 */
	Vector xltVec = null;
	String xltFile = null;
	String xltRef = null;
	/**
	 * Holds the inside of the tag being read; parseNameProps splits it and it is cleared after
	 * every tag.
	 */
	StringBuffer tdata = new StringBuffer();
	StringBuffer tagname = new StringBuffer();
	StringBuffer xldata = new StringBuffer();
	BufferedInputStream input;
	String content;
	Hashtable props = new Hashtable();
	String prefix = "blx";
	boolean capture = false;
	Hashtable allFiles;
	String path;
	
	/**
	 * Errors are printed and swallowed, so a file that fails partway keeps whatever it gathered
	 * before the error.
	 */
	public JspFile(File file, String application, Hashtable allFiles) {
		
		this.application = application;
		this.path = file.getAbsolutePath();
		this.allFiles = allFiles;
		
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream( new FileInputStream(file));
			parseFile(in);
		} catch (Exception errx) {
			errx.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException closex) { }
			}
		}
	}
		
	/**
	 * Lowercases and trims to match the keys stored by flushNamedTag; returns null for a target
	 * this file never declared.
	 */
	public Vector getFileData(String fname) {
		return (Vector)data.get(fname.toLowerCase().trim());
	}
	
	public void parseFile( BufferedInputStream input) throws IOException {
		 
		int c;
		tdata.setLength(0);
		tagname.setLength(0);
		this.input = input;
		while ((c = this.input.read()) != -1) {
			// process character
			if (c=='<') {
				// A tag without the prefix is rewound to the character after its '<', and its
				// text is captured like any other.
				if (!checkForTags() && capture) xldata.append('<');
			} else {
				if (capture) xldata.append((char)c);
			}
		}
		this.input.close();
	}
	
	boolean checkForTags() throws IOException {
		// 256 covers the longest probe in checkForNamedTag: '/', then up to 254 name characters
		// and the read after them, so reset still works.
		input.mark(256);
		int c = input.read();
		if (c == -1) return false;
		if (c == '%') {
			readJspTag();
			return true;
		} else if (c == '/') {
			c = input.read();
			if (c == -1) return false;
			return checkForNamedTag(c, false);
		} else {
			return checkForNamedTag(c, true);
		}
	}
	
	void appendChar(int c) {
		tdata.append((char)c);
	}
	
	/**
	 * The character after '%' picks the kind. '!' and '=' bodies are read and discarded, '@' marks
	 * a directive, and "--" starts a comment that is skipped to "--%>". A single '-' is rewound
	 * and kept as body text.
	 */
	void readJspTag() throws IOException {
		
		boolean directive = false;
		
		int c = input.read();
		switch (c) {
			case '!' :
			case '=' :
				c = input.read();
				break;
			case '@' : 
				directive = true;
				c = input.read();
				break;
			case '-' :
				input.mark(2);
				if (input.read() == '-') {
					readToEndOfComment();
					return;
				} else {
					input.reset();
				}
				break;
			default :
				// this is a bonafide tag
		}
		// Reads to "%>"; a '%' not followed by '>' is kept in tdata together with the character
		// after it.
		while (c != -1) {
			if (c=='%') {
				c = input.read();
				if (c=='>') {
					break;
				}
				else {
					appendChar('%');
				}
			}
			appendChar(c);
			c = input.read();
		}
		// treat the interior of the jsp tag here.
		if (directive) {
			parseNameProps();
			if (content.equalsIgnoreCase("taglib") && props != null) {
				String s = (String)props.get("prefix");
				String s2 = (String)props.get("uri");
				// Example: <%@ taglib prefix="t" uri="/x/blx.tld" %> yields content "taglib" and
				// props {prefix=t, uri=/x/blx.tld}, so prefix becomes "t".
				if (s != null && s2 != null && s2.toLowerCase().endsWith("/blx.tld")) {
					prefix = s;
				}
			}
		}
		tdata.setLength(0);
		
	}
	
	/**
	 * On blank tdata this returns before clearing, so content and props keep the previous tag's
	 * values. Example: " xlt ref=\"a.b\" " gives content "xlt" and props {ref=a.b}.
	 */
	void parseNameProps() {

		String key;
		int start = 0;
		int end = tdata.length();
		while (start < end && Character.isWhitespace(tdata.charAt(start))) start++;
		if (start >= end) return;
		end = start+1;
		while (end < tdata.length() && !Character.isWhitespace(tdata.charAt(end))) end++;
		content = tdata.substring(start, end);
		// Steps past the whitespace that ended the first word.
		end++;
		start = end;
		props.clear();
		while (end < tdata.length()) {
			while (end < tdata.length() && tdata.charAt(end) != '=') end++;
			if (end >= tdata.length()) { break; }
			key = tdata.substring(start,end).trim();
			end++;
			while (end < tdata.length() && Character.isWhitespace(tdata.charAt(end))) end++;
			if (end >= tdata.length()) { break; }
			char openingC = tdata.charAt(end);
			if (openingC == '"' || openingC == '\'') {
				end++;
				start = end;
				while (end < tdata.length()) {
					// A backslash skips the character after it, so \" does not end the value; the
					// backslash stays in the stored value.
					if (tdata.charAt(end) == '\\' && end < tdata.length()-1) {
						end=end+2;
						continue;
					} 
					if (tdata.charAt(end) == openingC) break;
					end++;
				}
			} else {
				start = end;
				while (end < tdata.length() && !Character.isWhitespace(tdata.charAt(end))) end++;
			}
			props.put(key.toLowerCase(),tdata.substring(start, end));
			// Skips the closing quote or the whitespace that ended the value.
			end++;
			start = end;
		}
	}
	
	/**
	 * State 1 follows one '-', state 2 follows two or more, and state 3 follows "--%". A '>' in
	 * state 3 ends the comment; any other character returns to 0, so "-%>" does not end it.
	 */
	void readToEndOfComment() throws IOException {
		int state = 0;
		int c;
		while ((c = input.read()) != -1) {
			if (c=='-') {
				state = (state==0) ? 1 : 2;
			} else if (state != 0) {
				if (state == 2 && c == '%') { state = 3; }
				else if (state == 3 && c == '>') { break;
				} else { state = 0; }
			}
		}
		return;
	}
	
	boolean checkForNamedTag(int c, boolean opening) throws IOException {
		
		tagname.setLength(0);
		// Without a ':' before whitespace, '>', end of input or the read limit of the mark, the
		// tag is rewound to the mark of checkForTags so parseFile reads its characters again.
		while ((c != -1) && (c != ':') && (c != '>') && !Character.isWhitespace((char) c)
				&& tagname.length() < 254) {
			tagname.append((char) c);
			c = input.read();
		}
		// Any tag with a ':' is consumed here, even under another prefix, so its text never
		// reaches xldata while capturing. Passing null for "jsp" makes flushNamedTag discard the
		// tag.
		if (c == ':') {
			String s = tagname.toString().trim();
			if (s.equalsIgnoreCase("JSP")) {
				readNamedTag(null, opening);
				return true;
			} else {
				readNamedTag(s, opening);
				return true;
			}
		} else {
			input.reset();
			return false;
		}
	}
	
	/**
	 * A "%>" inside the tag, as in an attribute holding <%= x %>, is copied so its '>' does not
	 * end the tag. A plain '>' ends it with tagended true, while "/>" or end of input ends it with
	 * false.
	 */
	boolean readNamedTag(String tagname, boolean opening) throws IOException {
		
		int c;
		while ((c = input.read()) != -1) {
			if (c=='%') {
				appendChar('%');
				c = input.read();
				if (c == -1) break;
				if (c=='>') {
					appendChar(c);
					c = input.read();
					if (c == -1) break;
				}
			}
			if (c=='>') {
				flushNamedTag(tagname, opening, true);
				return true;
			} else if (c=='/') {
				c = input.read();
				if (c=='>') {
					flushNamedTag(tagname, opening, false);
					return false;
				} 
				tdata.append('/');
				if (c==-1) break;
			}
			appendChar(c);
		}
		flushNamedTag(tagname, opening, false);
		return false;
	}
	
	void flushNamedTag(String tn, boolean opening, boolean tagended) {
		
		// Drops tags from other prefixes, jsp: tags, and opening tags that self-close or are cut
		// off by end of input. Closing tags need no '>' check.
		if (tn == null || (opening && !tagended) || !tn.equalsIgnoreCase(prefix)) {
			tdata.setLength(0);
			return;
		}
		parseNameProps();
		tdata.setLength(0);
		if (content.equalsIgnoreCase("xltFile")) {
			if (opening) {
				xltFile = (String)props.get("file");
				// A block without a file attribute has nowhere to go: its pairs are skipped.
				if (xltFile == null) {
					xltVec = null;
					return;
				}
				xltFile = xltFile.toLowerCase().trim();
				xltVec = new Vector();
				// A second block for the same target in this file replaces the earlier vector in
				// data and adds this instance to the allFiles list again.
				data.put(xltFile,xltVec);		
				Vector vec = (Vector)allFiles.get(xltFile);
				if (vec == null) {
					vec = new Vector();
					allFiles.put(xltFile, vec);
				}
				vec.addElement(this);
			} else {
				xltFile = null;
				xltVec = null;
			}
		} else if (content.equalsIgnoreCase("xlt")) {
			if (opening) {
				xltRef = (String)props.get("ref");
				capture = true;
			} else {
				capture = false;
				// Text is captured even outside a block, but it is only stored when a block is
				// open and ref is non-empty; otherwise it is dropped here. Example: <blx:xltFile
				// file="Msg.xlt"><blx:xlt ref="hi">Hello</blx:xlt> stores ["hi","Hello"] under
				// "msg.xlt".
				if (xltVec != null && xltRef != null && !xltRef.equals("")) {
					xltVec.addElement(xltRef);
					xltVec.addElement(xldata.toString());
					xltRef = null;
				}
				xldata.setLength(0);
			}
		}
	}
}
