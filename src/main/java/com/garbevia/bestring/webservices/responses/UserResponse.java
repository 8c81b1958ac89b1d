package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.User;

/**
 * Reply to a user login: the user whose credentials were sent.
 */
public class UserResponse extends FCSResponse<User> {
}
