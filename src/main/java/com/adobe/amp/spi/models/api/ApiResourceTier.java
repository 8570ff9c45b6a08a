package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Rate-limit settings of one tier. TIME_UNIT is derived from rateLimitUnit and is not bound from
 * JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResourceTier {

	private String name;
    private int rateLimit;
    private String rateLimitUnit = "MINUTE";

    private boolean selected;

    @JsonIgnore
	protected int TIME_UNIT = 1;

    /**
     * @return the rateLimit
     */
    public int getRateLimit() {
        return rateLimit;
    }

    /**
     * @param rateLimit the rateLimit to set
     */
    public void setRateLimit(int rateLimit) {
        this.rateLimit = rateLimit;
    }

    /**
     * @return the rateLimitUnit
     */
    public String getRateLimitUnit() {
        return rateLimitUnit;
    }

    /**
     * @param rateLimitUnit the rateLimitUnit to set
     */
    public void setRateLimitUnit(String rateLimitUnit) {
        // The prefix "min" matches in any case, and "hour" must match whole, ignoring case. Any
        // other unit leaves TIME_UNIT at its previous value. A null unit is stored first and then
        // throws.
        this.rateLimitUnit = rateLimitUnit;
        // 1 = default unit, 2 = minute, 3 = hour
        if(rateLimitUnit.toLowerCase().startsWith("min")) {
            TIME_UNIT = 2;
        } else if(rateLimitUnit.equalsIgnoreCase("hour")) {
            TIME_UNIT = 3;
        }
    }


    @JsonIgnore
    public int getRateLimitTimeUnit() {
        return TIME_UNIT;
    }

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
