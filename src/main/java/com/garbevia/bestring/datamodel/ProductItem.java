/*
 * Models a sold product and the changes to its price. Items are parsed from product-file or stored
 * XML, changed by the state methods, and written back by toXMLString in a form parse reads again.
 * Each state method sets the state and recomputes the sale price from the regular price, so
 * applying a second state replaces the first rather than stacking on it. Holders make independent
 * copies through the copy constructor or copy().
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;
import com.garbevia.bestring.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One product as sold: what it is (description, SKU, type), what it costs (regular and sale price,
 * tax rate) and what has been done to it (its state). Carts, tabs and transactions hold copies, so
 * changing the state of one copy leaves the others alone.
 */
public class ProductItem {

	/**
	 * Item states. Comped, spilled and voided items sell for 0. Employee and tab discounts lower
	 * the sale price by their percentage of the regular price. Carts and tabs compare these
	 * numbers directly, e.g. only states 5 and 1 are taxed.
	 */
	private static final int COMP = 0;
	private static final int EMPLOYEE_DISCOUNT = 1;
	private static final int SPILL = 2;
	private static final int TAB_DISCOUNT = 3;
	private static final int VOID = 4;
	private static final int REGULAR = 5;

	/**
	 * Indexed by state: the XML names, the full labels and the short labels for receipt columns.
	 */
	private static final String[] STATE_NAMES = { "COMP", "DISCOUNT", "SPILL", "TABDISCOUNT", "VOID", "REGULAR" };
	/**
	 * A state number is used directly as an index into all three arrays, so each array must list
	 * its labels in the order of the state constants.
	 */
	private static final String[] STATE_STRINGS = { "COMP", "EMPLOYEE DISCOUNT", "SPILL", "TAB DISCOUNT", "VOID", "REGULAR" };
	private static final String[] ABBREV_STATE_STRINGS = { "COMP", "EMP DISC", "SPILL", "TAB DISC", "VOID", "REG" };

	private static final String TAX_TYPE = "Tax";
	private static final String TIP_TYPE = "Tip";

	private FCSLogger logger = null;

	private String description = "";
	private String type = "";
	private long sku = 0L;
	/**
	 * New items start regular, with every price and percentage at 0 until they are set or parsed.
	 */
	private int state = REGULAR;
	private double regularPrice = 0.0;
	private double salePrice = 0.0;
	private double taxRate = 0.0;
	private double employeeDiscountPercentage = 0.0;
	/**
	 * Unlike the other percentages this one is a float. toXMLString writes it as float text and
	 * parse reads it back with Float.valueOf.
	 */
	private float tabDiscountPercentage = 0.0f;

	public ProductItem() {
		logger = FCSLogger.getInstance();
	}

	// Copy ctor
	public ProductItem(ProductItem item) {
		// Every field except the logger is copied by value. Strings are shared references, and
		// String is immutable.
		logger = FCSLogger.getInstance();
		this.description = item.description;
		this.type = item.type;
		this.sku = item.sku;
		this.state = item.state;
		this.regularPrice = item.regularPrice;
		this.salePrice = item.salePrice;
		this.taxRate = item.taxRate;
		this.employeeDiscountPercentage = item.employeeDiscountPercentage;
		this.tabDiscountPercentage = item.tabDiscountPercentage;
	}

	/**
	 * Reads the content of a ProductItem element as toXMLString writes it. A parse failure is
	 * logged and leaves the fields read so far.
	 */
	public ProductItem(String xmlString) {
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			parse(xmlString);
		} catch (Exception e) {
			// The raw XML is logged ahead of the exception so the failing text can be seen.
			logger.debug(null, xmlString);
			logger.exception(null, e);
		}
	}

	/**
	 * Reads an Item of a client product file, which uses the same tags as toXMLString. A product
	 * file item needs Description, SKU and RegularPrice; SalePrice defaults to the regular price,
	 * TaxRate to 0 and the state to regular. The employee discount comes from the product file's
	 * own setting. Errors are thrown, not caught, so the menu screen can tell the user what is
	 * wrong with the file: a missing or non-numeric SKU throws NumberFormatException, a missing
	 * RegularPrice NullPointerException.
	 */
	public ProductItem(String xmlString, Double employeeDiscount) {
		logger = FCSLogger.getInstance();
		parse(xmlString);
		// Applied after parse, so a non-null argument overrides any EmployeeDiscountPercent in the
		// XML. Null keeps the parsed or default value.
		if (employeeDiscount != null)
			this.employeeDiscountPercentage = employeeDiscount.doubleValue();
	}

	private void parse(String xmlString) {
		XMLParser parser = XMLParser.getInstance();

		this.description = parser.getTagValue("Description", xmlString, XMLParser.NO_ATTRIBUTES);
		// trimmed passes null through, and Long.valueOf(null) then throws NumberFormatException
		// rather than NullPointerException.
		this.sku = Long.valueOf(trimmed(parser.getTagValue("SKU", xmlString, XMLParser.NO_ATTRIBUTES)));
		String typeString = parser.getTagValue("ItemType", xmlString, XMLParser.NO_ATTRIBUTES);
		this.type = (typeString != null) ? typeString : "";

		// Double.valueOf(null) throws NullPointerException, which is why a missing price and a
		// missing SKU fail with different exceptions.
		this.regularPrice = Double.valueOf(trimmed(parser.getTagValue("RegularPrice", xmlString, XMLParser.NO_ATTRIBUTES)));
		String saleString = parser.getTagValue("SalePrice", xmlString, XMLParser.NO_ATTRIBUTES);
		// A stored SalePrice is taken as written, not recomputed from the state, so a saved
		// discounted item keeps its saved price.
		this.salePrice = (saleString != null) ? Double.valueOf(saleString.trim()) : this.regularPrice;
		String taxString = parser.getTagValue("TaxRate", xmlString, XMLParser.NO_ATTRIBUTES);
		this.taxRate = (taxString != null) ? Double.valueOf(taxString.trim()) : 0.0;

		String stateString = parser.getTagValue("State", xmlString, XMLParser.NO_ATTRIBUTES);
		// Unrecognised state text falls back to regular instead of failing the parse.
		this.state = (stateString != null) ? stateFromString(stateString.trim()) : REGULAR;

		String edpString = parser.getTagValue("EmployeeDiscountPercent", xmlString, XMLParser.NO_ATTRIBUTES);
		if (edpString != null)
			this.employeeDiscountPercentage = Double.valueOf(edpString.trim());
		String tdpString = parser.getTagValue("TabDiscountPercent", xmlString, XMLParser.NO_ATTRIBUTES);
		if (tdpString != null)
			this.tabDiscountPercentage = Float.valueOf(tdpString.trim());
	}

	private static String trimmed(String value) {
		return (value != null) ? value.trim() : null;
	}

	/**
	 * Accepts the state names toXMLString writes, in any case, or the state number. Anything else
	 * is regular.
	 */
	private static int stateFromString(String stateString) {
		// Names are tried first, e.g. "discount" gives EMPLOYEE_DISCOUNT. Only then is a number
		// tried: "3" gives TAB_DISCOUNT, while "9" or "x" give REGULAR.
		for (int i = 0; i < STATE_NAMES.length; i++) {
			if (STATE_NAMES[i].equalsIgnoreCase(stateString))
				return i;
		}
		try {
			int number = Integer.parseInt(stateString);
			if (number >= COMP && number <= REGULAR)
				return number;
		} catch (NumberFormatException e) {
			// not a number either
		}
		return REGULAR;
	}

	public ProductItem copy() {
		return new ProductItem(this);
	}

	/**
	 * Two items are the same product in the same condition when SKU, description, type, state and
	 * both prices match. Tax rate and discount percentages are not compared. A null argument gives
	 * false.
	 */
	public boolean equals(ProductItem item) {
		// This overloads rather than overrides equals(Object), so collection methods such as
		// List.contains still compare by identity; call this one directly.
		boolean equates = false;
		if (item != null) {
			equates = (this.sku == item.sku)
					&& (this.state == item.state)
					&& (Double.compare(this.regularPrice, item.regularPrice) == 0)
					&& (Double.compare(this.salePrice, item.salePrice) == 0)
					&& sameText(this.description, item.description)
					&& sameText(this.type, item.type);
		}
		return equates;
	}

	private static boolean sameText(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Comp, Spill and Void give the item away: the sale price becomes 0 and the regular price is
	 * kept for the record.
	 */
	public void Comp() {
		this.state = COMP;
		this.salePrice = 0.0;
	}

	public void Spill() {
		this.state = SPILL;
		this.salePrice = 0.0;
	}

	public void Void() {
		this.state = VOID;
		this.salePrice = 0.0;
	}

	/**
	 * Employee discount: the sale price is the regular price less the employee discount
	 * percentage, rounded to the cent, e.g. 5.00 at 15 gives 4.25.
	 */
	public void Discount() {
		this.state = EMPLOYEE_DISCOUNT;
		// The base is the regular price, not the current sale price, so two discounts do not
		// compound, and discounting a comped item gives it a price again.
		this.salePrice = discounted(this.regularPrice, this.employeeDiscountPercentage);
	}

	/**
	 * Tab discount: as Discount, with the percentage set by setTabDiscountPercentage.
	 */
	public void tabDiscount() {
		this.state = TAB_DISCOUNT;
		// The float percentage is widened to double, e.g. 10 on 7.50 gives 6.75.
		this.salePrice = discounted(this.regularPrice, this.tabDiscountPercentage);
	}

	private static double discounted(double price, double percentage) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so the arithmetic is exact
		// until the final rounding. For example, 3.33 at 15 gives 3.33 × 85 / 100 = 2.8305,
		// rounded HALF_UP to 2.83.
		BigDecimal result = BigDecimal.valueOf(price)
				.multiply(BigDecimal.valueOf(100.0 - percentage))
				.divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
		return result.doubleValue();
	}

	public boolean isTax() {
		// The type must match "Tax" exactly, case included, and the same holds for "Tip" in isTip.
		return TAX_TYPE.equals(this.type);
	}

	public boolean isTip() {
		return TIP_TYPE.equals(this.type);
	}

	public int getState() {
		return state;
	}

	/**
	 * Full label of the state, e.g. "REGULAR" or "EMPLOYEE DISCOUNT".
	 */
	public String getStateString() {
		// The index is always in range: state is set only from the constants, from a copy, or
		// through stateFromString, which returns nothing outside 0 to 5.
		return STATE_STRINGS[state];
	}

	/**
	 * Short label of the state for narrow receipt columns, e.g. "REG" or "EMP DISC".
	 */
	public String getAbbrevStateString() {
		return ABBREV_STATE_STRINGS[state];
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSKU() {
		return sku;
	}

	public void setSKU(long sku) {
		this.sku = sku;
	}

	public double getRegularPrice() {
		return regularPrice;
	}

	public void setRegularPrice(double regularPrice) {
		this.regularPrice = regularPrice;
	}

	public double getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(double salePrice) {
		this.salePrice = salePrice;
	}

	/**
	 * In percent, e.g. 8.25.
	 */
	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public void setEmployeeDiscountPercentage(double employeeDiscountPercentage) {
		this.employeeDiscountPercentage = employeeDiscountPercentage;
	}

	public void setTabDiscountPercentage(float tabDiscountPercentage) {
		this.tabDiscountPercentage = tabDiscountPercentage;
	}

	/**
	 * The item wrapped in a ProductItem element. The tag names differ from those of the
	 * transaction, tab and summary around it (ItemType rather than Type, no Tax or Total), because
	 * those are looked up by first match in the enclosing XML. Returns null if building fails.
	 */
	public String toXMLString() {
		String xmlString = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<ProductItem>\n");
			sb.append("<Description>" + this.description + "</Description>\n");
			sb.append("<SKU>" + this.sku + "</SKU>\n");
			sb.append("<ItemType>" + this.type + "</ItemType>\n");
			// The state is written by name, and stateFromString maps the name back to its number.
			sb.append("<State>" + STATE_NAMES[this.state] + "</State>\n");
			// Doubles print in Java's default form, e.g. 4.25, or 1.0E7 for large values;
			// Double.valueOf reads both back.
			sb.append("<RegularPrice>" + this.regularPrice + "</RegularPrice>\n");
			sb.append("<SalePrice>" + this.salePrice + "</SalePrice>\n");
			sb.append("<TaxRate>" + this.taxRate + "</TaxRate>\n");
			sb.append("<EmployeeDiscountPercent>" + this.employeeDiscountPercentage + "</EmployeeDiscountPercent>\n");
			sb.append("<TabDiscountPercent>" + this.tabDiscountPercentage + "</TabDiscountPercent>\n");
			sb.append("</ProductItem>");
			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
