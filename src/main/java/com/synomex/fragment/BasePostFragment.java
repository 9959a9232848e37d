/*
 * Base fragment for a single chat message. On creation it copies the message fields from its
 * arguments into public fields and builds a Message from them for subclasses. Missing keys leave
 * the Bundle defaults of null or 0. With no arguments at all, the fields stay null or zero and
 * message stays null.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.view.View;

import com.synomex.model.Message;

public class BasePostFragment extends  SupportBaseFragment {


	public String messageId;

	public String senderUserId;

	public String targetUserId;

	public String messageContent;

	public int messageType;

	public int added_actions;

	public int chatType;

	public String messageReceviedDate;

	public long messageScore;

	public Message message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, onCreate does not rerun on activity recreation, so the
		// fields loaded below are kept rather than reloaded.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		loadBundleData();
	}

	@Override
	public void initView(View view) {

	}

	private void loadBundleData() {
		if (getArguments() != null) {
			messageId = getArguments()
					.getString("extra_message_id");
			senderUserId = getArguments().getString(
					"extra_sender_id");
			targetUserId = getArguments().getString(
					"extra_target_id");
			messageContent = getArguments().getString(
					"extra_message_content");
			messageType = getArguments().getInt("extra_message_type");
			chatType = getArguments().getInt("extra_chat_type");
			messageReceviedDate = getArguments().getString(
					"extra_message_received_date");
			messageScore = getArguments().getLong(
					"extra_message_score");
			// The key's presence is checked, so an absent action reads as 0.
			added_actions = getArguments().containsKey("extra_message_added_action") ? getArguments().getInt(
					"extra_message_added_action"):0;
			message = new Message();
			message.setMessageId(messageId);
			message.setSender(senderUserId);
			message.setTarget(targetUserId);
			message.setType(messageType);
			message.setChatType(chatType);
			message.setMessageData(messageContent);
			message.setMessageScore(messageScore);
			message.setAddedAction(added_actions);
		}
	}


}
