/*
 * Empty response type, so any fields in the reply are ignored.
 */
package com.welratec.android.rest.pojo.response.chat;

public class ReadConversationResponse {
}
