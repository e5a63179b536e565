/*
 * Holds a recognised vehicle certificate with the same twenty-three string fields as
 * BdVehicleCertificate.Words_result, declared in a different order and without accessors.
 */
package com.obnoza.client.bean.bd;

/**
 * 车辆合格证
 */
public class HgzBean {

    /**
     * Boxed Long and Integer here read null when unset, while BdVehicleCertificate uses primitives
     * that read 0, so converting between the two needs null handling.
     */
    private Long log_id;
    private Integer words_result_num;
    private WordsResultBean words_result;


    public static class WordsResultBean {

        private String Displacement;
        private String TyreNum;
        private String LimitPassenger;
        private String ManufactureDate;
        private String Power;
        private String TotalWeight;
        private String SpeedLimit;
        private String CarBrand;
        private String CertificateDate;
        private String CarName;
        private String SteeringType;
        private String Wheelbase;
        private String CarColor;
        private String CarModel;
        private String CertificationNo;
        private String Manufacturer;
        private String FuelType;
        private String EngineType;
        private String EngineNo;
        private String SaddleMass;
        private String AxleNum;
        private String VinNo;
        private String EmissionStandard;
    }
}
