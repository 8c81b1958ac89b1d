/*
 * Plain holder for an employee's name, password, job codes and clock-in flag. It is filled and
 * read through setters and getters, with no checks and with no defaults other than null and false.
 */
package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * An employee offered on the employee login and time card screens, with the job codes they can
 * clock in under.
 */
public class Employee {

	private String firstName = null;
	private String lastName = null;
	private String password = null;
	private ArrayList<String> jobCodes = null;
	private boolean loggedIn = false;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the stored list itself, and setJobCodes keeps the caller's list, so a change made
	 * through either reference is seen by both. Null until set.
	 */
	public ArrayList<String> getJobCodes() {
		return jobCodes;
	}

	public void setJobCodes(ArrayList<String> jobCodes) {
		this.jobCodes = jobCodes;
	}

	/**
	 * True while the employee is clocked in.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
}
