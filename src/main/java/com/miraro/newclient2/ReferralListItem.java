package com.miraro.newclient2;

// only used as a type argument (messages.setConnection)
public class ReferralListItem {

}
