/*
 * Plain data model of a wristband's owner; it adds only an email to BaseModel.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

/**
 * The person a wristband belongs to; payments from the wristband send their receipt to this email.
 */
public class Patron extends BaseModel {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
