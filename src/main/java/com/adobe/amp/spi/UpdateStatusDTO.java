package com.adobe.amp.spi;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * JSON entity of the admin update replies: either the days left of the evaluation period
 * ({"remainingDays": 12}) or the outcome of the last update ({"status": "..."}).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateStatusDTO {

    private Integer remainingDays;
    private String status;

    public static UpdateStatusDTO getRemainingDays(int remainingDays) {
        UpdateStatusDTO dto = new UpdateStatusDTO();
        dto.remainingDays = remainingDays;
        return dto;
    }

    public static UpdateStatusDTO getStatus(String status) {
        UpdateStatusDTO dto = new UpdateStatusDTO();
        dto.status = status;
        return dto;
    }

    public Integer getRemainingDays() {
        return remainingDays;
    }

    public String getStatus() {
        return status;
    }
}
