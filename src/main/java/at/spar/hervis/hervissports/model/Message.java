/*
 * Wraps a beacon's content list and, on each getViewBuilder call, creates a new MessageBuilder
 * from itself and the given BeaconActivity.
 */
package at.spar.hervis.hervissports.model;

import at.spar.hervis.hervissports.ui.BeaconActivity;
import at.spar.hervis.hervissports.ui.content.MessageBuilder;

import java.util.ArrayList;

public class Message {
	ArrayList<Content> mContent;
	
	public Message(ArrayList<Content> content) {
		this.mContent = content;
	}
	
	public ArrayList<Content> getContent() {
		return this.mContent;
	}
	
	public MessageBuilder getViewBuilder(BeaconActivity beaconActivity) {
		return new MessageBuilder(this, beaconActivity);
	}
}
