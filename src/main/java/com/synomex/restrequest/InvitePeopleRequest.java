package com.synomex.restrequest;

/**
 * The "sendInvitationV2" request; InvitationManager sets its URL, headers and body.
 */
public class InvitePeopleRequest extends ServiceRequest {
}
