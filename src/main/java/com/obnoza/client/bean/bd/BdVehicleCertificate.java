/*
 * Plain data holder for a recognised vehicle certificate: a log id, a result count and a nested
 * Words_result carrying twenty-three text fields, each with its own getter and setter. Nothing is
 * computed or validated; values are only stored and returned. A caller reads getWords_result() and
 * then picks individual fields from it.
 */
package com.obnoza.client.bean.bd;

public class BdVehicleCertificate {

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long log_id;
    /**
     * Held independently of words_result. Nothing here checks that it matches the number of
     * non-null fields, and it reads 0 when unset.
     */
    private int words_result_num;
    /**
     * Stays null until setWords_result is called, so callers must null-check getWords_result()
     * before reading fields.
     */
    private Words_result words_result;

    public void setLog_id(long log_id) {
        this.log_id = log_id;
    }

    public long getLog_id() {
        return log_id;
    }

    public void setWords_result_num(int words_result_num) {
        this.words_result_num = words_result_num;
    }

    public int getWords_result_num() {
        return words_result_num;
    }

    public void setWords_result(Words_result words_result) {
        this.words_result = words_result;
    }

    public Words_result getWords_result() {
        return words_result;
    }

    /**
     * Each of the 23 fields is a String, including numeric- or date-looking ones such as
     * TotalWeight, Power and ManufactureDate, so callers parse them themselves. A field that was
     * never set stays null.
     */
    public static class Words_result {

        /**
         * Capitalised names are kept as written, and accessor names are built on them, e.g.
         * Manufacturer pairs with getManufacturer and setManufacturer. Renaming a field without
         * its accessors leaves the pair mismatched.
         */
        private String Manufacturer;
        private String ManufactureDate;
        private String CarColor;
        private String LimitPassenger;
        private String EngineType;
        private String TotalWeight;
        private String Power;
        private String CertificationNo;
        private String FuelType;
        private String SteeringType;
        private String Wheelbase;
        private String SpeedLimit;
        private String EngineNo;
        private String SaddleMass;
        private String AxleNum;
        private String CarModel;
        private String VinNo;
        private String CarBrand;
        private String EmissionStandard;
        private String Displacement;
        /**
         * CertificateDate and ManufactureDate are separate strings, and no ordering between them
         * is enforced.
         */
        private String CertificateDate;
        private String CarName;
        private String TyreNum;

        /**
         * Setters assign the reference as given, accepting null and empty strings without checks.
         */
        public void setManufactureDate(String ManufactureDate) {
            this.ManufactureDate = ManufactureDate;
        }

        public String getManufactureDate() {
            return ManufactureDate;
        }

        public void setCarColor(String CarColor) {
            this.CarColor = CarColor;
        }

        public String getCarColor() {
            return CarColor;
        }

        public void setLimitPassenger(String LimitPassenger) {
            this.LimitPassenger = LimitPassenger;
        }

        public String getLimitPassenger() {
            return LimitPassenger;
        }

        public void setEngineType(String EngineType) {
            this.EngineType = EngineType;
        }

        public String getEngineType() {
            return EngineType;
        }

        /**
         * A stored "1500" comes back as the string "1500". Converting it is left to the caller,
         * where Integer.parseInt would throw on any non-numeric text.
         */
        public void setTotalWeight(String TotalWeight) {
            this.TotalWeight = TotalWeight;
        }

        public String getTotalWeight() {
            return TotalWeight;
        }

        public void setPower(String Power) {
            this.Power = Power;
        }

        public String getPower() {
            return Power;
        }

        public void setCertificationNo(String CertificationNo) {
            this.CertificationNo = CertificationNo;
        }

        public String getCertificationNo() {
            return CertificationNo;
        }

        public void setFuelType(String FuelType) {
            this.FuelType = FuelType;
        }

        public String getFuelType() {
            return FuelType;
        }

        public void setManufacturer(String Manufacturer) {
            this.Manufacturer = Manufacturer;
        }

        public String getManufacturer() {
            return Manufacturer;
        }

        public void setSteeringType(String SteeringType) {
            this.SteeringType = SteeringType;
        }

        public String getSteeringType() {
            return SteeringType;
        }

        public void setWheelbase(String Wheelbase) {
            this.Wheelbase = Wheelbase;
        }

        public String getWheelbase() {
            return Wheelbase;
        }

        public void setSpeedLimit(String SpeedLimit) {
            this.SpeedLimit = SpeedLimit;
        }

        public String getSpeedLimit() {
            return SpeedLimit;
        }

        public void setEngineNo(String EngineNo) {
            this.EngineNo = EngineNo;
        }

        public String getEngineNo() {
            return EngineNo;
        }

        public void setSaddleMass(String SaddleMass) {
            this.SaddleMass = SaddleMass;
        }

        public String getSaddleMass() {
            return SaddleMass;
        }

        public void setAxleNum(String AxleNum) {
            this.AxleNum = AxleNum;
        }

        public String getAxleNum() {
            return AxleNum;
        }

        public void setCarModel(String CarModel) {
            this.CarModel = CarModel;
        }

        public String getCarModel() {
            return CarModel;
        }

        /**
         * VinNo is not checked for length or characters; whatever was set is returned.
         */
        public void setVinNo(String VinNo) {
            this.VinNo = VinNo;
        }

        public String getVinNo() {
            return VinNo;
        }

        public void setCarBrand(String CarBrand) {
            this.CarBrand = CarBrand;
        }

        public String getCarBrand() {
            return CarBrand;
        }

        public void setEmissionStandard(String EmissionStandard) {
            this.EmissionStandard = EmissionStandard;
        }

        public String getEmissionStandard() {
            return EmissionStandard;
        }

        public void setDisplacement(String Displacement) {
            this.Displacement = Displacement;
        }

        public String getDisplacement() {
            return Displacement;
        }

        public void setCertificateDate(String CertificateDate) {
            this.CertificateDate = CertificateDate;
        }

        public String getCertificateDate() {
            return CertificateDate;
        }

        public void setCarName(String CarName) {
            this.CarName = CarName;
        }

        public String getCarName() {
            return CarName;
        }

        /**
         * Because TyreNum is held as text, comparing two values as strings orders "10" before "9".
         */
        public void setTyreNum(String TyreNum) {
            this.TyreNum = TyreNum;
        }

        public String getTyreNum() {
            return TyreNum;
        }
    }
}
