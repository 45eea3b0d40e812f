/*
 * Record for one chat contact: id, name, age, gender, avatar path, last message, unread count,
 * status and a count named old_messages_downloaded. status takes the int codes 0 to 5 declared
 * below, and gender uses female 0 and male 1. The one-argument constructor builds an item that
 * carries only a status, with every other field left at its Java default.
 */
package com.lanrotro.trichat;

public class UsersItem
{

    public String name;
    public String avatar_path;
    public ChatMessage lastMessage;
    public int unReadedMessages;
    public int id;
    public int age;
    public int gender;
    public int old_messages_downloaded;

    public long lastReadedMessageId;
    /**
     * Holds one of the codes unblocked 0 through blockedByMeAndClaim 5.
     */
    public int status;
    static final int unblocked      = 0;
    static final int blockedByMe    = 1;
    static final int blockedByFriend= 2;
    static final int searching      = 3;
    static final int disconnected   = 4;
    static final int blockedByMeAndClaim = 5;
    /**
     * SearchParamsActivity compares the stored "myGender" against these codes to choose its
     * background colour.
     */
    static final int female         = 0;
    static final int male           = 1;

    public UsersItem(int id, String name, int age, int gender, ChatMessage lastMessage, String avatar_path, int unReadedMessages,int status, int old_messages_downloaded) {
        this.id=id;
        this.gender = gender;
        this.name=name;
        this.age=age;
        this.lastMessage=lastMessage;
        this.avatar_path= avatar_path;
        this.unReadedMessages=unReadedMessages;
        this.status = status;
        this.old_messages_downloaded=old_messages_downloaded;
    }

    /**
     * Name and avatar stay null and the numbers stay 0 in an item built this way.
     */
    public UsersItem(int status){
        this.status = status;
    }

}
