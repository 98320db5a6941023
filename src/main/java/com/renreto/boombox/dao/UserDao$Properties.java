package com.renreto.boombox.dao;

import de.greenrobot.a.g;

/**
 * Properties of entity User.
*/
public class UserDao$Properties {
    /**
     * Ordinals must match UserDao's column offsets; Id is the only primary key and maps to "_id".
     */
    public final static g Id = new g(0, Long.class, "id", true, "_id");
    public final static g ApiToken = new g(1, String.class, "api_token", false, "API_TOKEN");
    public final static g Mobile = new g(2, String.class, "mobile", false, "MOBILE");
    public final static g Email = new g(3, String.class, "email", false, "EMAIL");
    public final static g Avatar = new g(4, String.class, "avatar", false, "AVATAR");
    public final static g Nickname = new g(5, String.class, "nickname", false, "NICKNAME");
}
