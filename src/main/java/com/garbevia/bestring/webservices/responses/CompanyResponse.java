/*
 * Reply envelope whose content Gson reads as a Company.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Company;

public class CompanyResponse extends FCSResponse<Company> {
}
