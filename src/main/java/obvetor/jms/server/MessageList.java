package obvetor.jms.server;

import obvetor.jms.MessageBase;

/**
 Contains the data needed to track a message. The field msg points to the data base entry for this message and the field index is its index.
 It has a link pointer to build linked lists enabling it for browser or subscribers list.

*/
public class MessageList {

	// links to the next subscriber/browser
	MessageList next = null;

	// points to the message that we are browsing or will get as next message for subscriber
	int index;
	/**
	 * None of these fields are set here; a null next ends the list.
	 */
	MessageBase msg;
	}
