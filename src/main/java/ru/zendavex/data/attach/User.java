/*
 * Plain holder for a user's profile fields, visible only inside this package; every field is
 * public and has a matching getter, and foto and name start as null.
 */
package ru.zendavex.data.attach;

class User {
    public long uid;

    public String login;

    public String foto = null;

    public String name = null;

    public int age;

    public int sex;

    public int elite;

    public long getUid() {
        return uid;
    }

    public String getLogin() {
        return login;
    }

    public String getFoto() {
        return foto;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getElite() {
        return elite;
    }
}
