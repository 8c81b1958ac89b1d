/*
 * Model for a named product label; it adds only the name to BaseModel.
 */
package com.garbevia.bestring.models;

/**
 * A label the menu gives its products, such as "Vegetarian".
 */
public class Trait extends BaseModel {
    private String name;
}
