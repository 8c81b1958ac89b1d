/*
 * Holds the fields of one card-read result as plain strings in a single object that Android can
 * move through a Parcel. An instance is built in one of three ways: empty and then filled through
 * setters, copied from a Hashtable keyed by field name, or rebuilt from a Parcel that
 * writeToParcel produced. The Parcel path only works if writeToParcel and the Parcel constructor
 * handle the fields in the same order. Apart from the plain accessors, getTabName builds a short
 * display label from the cardholder name and the masked PAN.
 */
package com.garbevia.tools.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class EmvSwipeData implements Parcelable {
    /**
     * Every field is a String stored exactly as it arrives, with no parsing or checks. Any field
     * may be null, because neither the Hashtable constructor nor the setters reject missing
     * values.
     */
    private String cardDataMacAlgorithmIdAndMacDOL;
    private String cardholderName;
    private String data;
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    private String encTracks;
    private String encWorkingKey;
    private String expiryDate;
    private String finalMessage;
    private String firstSubsidiaryAccountNumber;
    private String formatID;
    private String ksn;
    private String mac;
    private String maskedPAN;
    private String PAN;
    private String partialTrack;
    private String productType;
    private String randomNumber;
    private String secondSubsidiaryAccountNumber;
    private String serviceCode;
    /**
     * Track lengths and statuses are kept as strings, not numbers, so callers must parse them
     * before doing any arithmetic.
     */
    private String track1Length;
    private String track1Status;
    private String track2Length;
    private String track2Status;
    private String track3Length;
    private String track3Status;
    private String trackEncoding;

    /**
     * Leaves every field null. Set cardholderName and maskedPAN through the setters before calling
     * getTabName, or that call throws.
     */
    public EmvSwipeData() {
    }

    /**
     * Copies each entry whose key matches the field name exactly, including case, so "PAN" and
     * "maskedPAN" are separate keys. A missing key leaves that field null, and extra keys in the
     * table are ignored. A null table throws NullPointerException on the first get.
     */
    public EmvSwipeData(Hashtable<String, String> decodeData) {
        cardDataMacAlgorithmIdAndMacDOL = decodeData.get("cardDataMacAlgorithmIdAndMacDOL");
        cardholderName = decodeData.get("cardholderName");
        data = decodeData.get("data");
        encTrack1 = decodeData.get("encTrack1");
        encTrack2 = decodeData.get("encTrack2");
        encTrack3 = decodeData.get("encTrack3");
        encTracks = decodeData.get("encTracks");
        encWorkingKey = decodeData.get("encWorkingKey");
        expiryDate = decodeData.get("expiryDate");
        finalMessage = decodeData.get("finalMessage");
        firstSubsidiaryAccountNumber = decodeData.get("firstSubsidiaryAccountNumber");
        formatID = decodeData.get("formatID");
        ksn = decodeData.get("ksn");
        mac = decodeData.get("mac");
        maskedPAN = decodeData.get("maskedPAN");
        PAN = decodeData.get("PAN");
        partialTrack = decodeData.get("partialTrack");
        productType = decodeData.get("productType");
        randomNumber = decodeData.get("randomNumber");
        secondSubsidiaryAccountNumber = decodeData.get("secondSubsidiaryAccountNumber");
        serviceCode = decodeData.get("serviceCode");
        track1Length = decodeData.get("track1Length");
        track1Status = decodeData.get("track1Status");
        track2Length = decodeData.get("track2Length");
        track2Status = decodeData.get("track2Status");
        track3Length = decodeData.get("track3Length");
        track3Status = decodeData.get("track3Status");
        trackEncoding = decodeData.get("trackEncoding");
    }

    /**
     * Reads the 28 strings back in the exact order writeToParcel writes them. Parcel strings carry
     * no names, so adding, removing or moving a field on one side but not the other shifts every
     * later value into the wrong field.
     */
    protected EmvSwipeData(Parcel in) {
        cardDataMacAlgorithmIdAndMacDOL = in.readString();
        cardholderName = in.readString();
        data = in.readString();
        encTrack1 = in.readString();
        encTrack2 = in.readString();
        encTrack3 = in.readString();
        encTracks = in.readString();
        encWorkingKey = in.readString();
        expiryDate = in.readString();
        finalMessage = in.readString();
        firstSubsidiaryAccountNumber = in.readString();
        formatID = in.readString();
        ksn = in.readString();
        mac = in.readString();
        maskedPAN = in.readString();
        PAN = in.readString();
        partialTrack = in.readString();
        productType = in.readString();
        randomNumber = in.readString();
        secondSubsidiaryAccountNumber = in.readString();
        serviceCode = in.readString();
        track1Length = in.readString();
        track1Status = in.readString();
        track2Length = in.readString();
        track2Status = in.readString();
        track3Length = in.readString();
        track3Status = in.readString();
        trackEncoding = in.readString();
    }

    /**
     * Android's unparceling code looks up this public static field by name to rebuild instances.
     * createFromParcel hands off to the Parcel constructor, and newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<EmvSwipeData> CREATOR = new Creator<EmvSwipeData>() {
        @Override
        public EmvSwipeData createFromParcel(Parcel in) {
            return new EmvSwipeData(in);
        }

        @Override
        public EmvSwipeData[] newArray(int size) {
            return new EmvSwipeData[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor; only Strings are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the format shared with the Parcel constructor. A null field
        // is written as a null string and read back as null. The flags argument is not used.
        dest.writeString(cardDataMacAlgorithmIdAndMacDOL);
        dest.writeString(cardholderName);
        dest.writeString(data);
        dest.writeString(encTrack1);
        dest.writeString(encTrack2);
        dest.writeString(encTrack3);
        dest.writeString(encTracks);
        dest.writeString(encWorkingKey);
        dest.writeString(expiryDate);
        dest.writeString(finalMessage);
        dest.writeString(firstSubsidiaryAccountNumber);
        dest.writeString(formatID);
        dest.writeString(ksn);
        dest.writeString(mac);
        dest.writeString(maskedPAN);
        dest.writeString(PAN);
        dest.writeString(partialTrack);
        dest.writeString(productType);
        dest.writeString(randomNumber);
        dest.writeString(secondSubsidiaryAccountNumber);
        dest.writeString(serviceCode);
        dest.writeString(track1Length);
        dest.writeString(track1Status);
        dest.writeString(track2Length);
        dest.writeString(track2Status);
        dest.writeString(track3Length);
        dest.writeString(track3Status);
        dest.writeString(trackEncoding);
    }

    /**
     * The accessors below store and return values unchanged and do no validation. For example,
     * setting cardholderName to null here later makes getTabName fail.
     */
    public String getCardDataMacAlgorithmIdAndMacDOL() {
        return cardDataMacAlgorithmIdAndMacDOL;
    }

    public void setCardDataMacAlgorithmIdAndMacDOL(String cardDataMacAlgorithmIdAndMacDOL) {
        this.cardDataMacAlgorithmIdAndMacDOL = cardDataMacAlgorithmIdAndMacDOL;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(String encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public String getEncTrack3() {
        return encTrack3;
    }

    public void setEncTrack3(String encTrack3) {
        this.encTrack3 = encTrack3;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public void setEncTracks(String encTracks) {
        this.encTracks = encTracks;
    }

    public String getEncWorkingKey() {
        return encWorkingKey;
    }

    public void setEncWorkingKey(String encWorkingKey) {
        this.encWorkingKey = encWorkingKey;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    public String getFirstSubsidiaryAccountNumber() {
        return firstSubsidiaryAccountNumber;
    }

    public void setFirstSubsidiaryAccountNumber(String firstSubsidiaryAccountNumber) {
        this.firstSubsidiaryAccountNumber = firstSubsidiaryAccountNumber;
    }

    public String getFormatID() {
        return formatID;
    }

    public void setFormatID(String formatID) {
        this.formatID = formatID;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getPAN() {
        return PAN;
    }

    public void setPAN(String PAN) {
        this.PAN = PAN;
    }

    public String getPartialTrack() {
        return partialTrack;
    }

    public void setPartialTrack(String partialTrack) {
        this.partialTrack = partialTrack;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public String getSecondSubsidiaryAccountNumber() {
        return secondSubsidiaryAccountNumber;
    }

    public void setSecondSubsidiaryAccountNumber(String secondSubsidiaryAccountNumber) {
        this.secondSubsidiaryAccountNumber = secondSubsidiaryAccountNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTrack1Length() {
        return track1Length;
    }

    public void setTrack1Length(String track1Length) {
        this.track1Length = track1Length;
    }

    public String getTrack1Status() {
        return track1Status;
    }

    public void setTrack1Status(String track1Status) {
        this.track1Status = track1Status;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(String track2Length) {
        this.track2Length = track2Length;
    }

    public String getTrack2Status() {
        return track2Status;
    }

    public void setTrack2Status(String track2Status) {
        this.track2Status = track2Status;
    }

    public String getTrack3Length() {
        return track3Length;
    }

    public void setTrack3Length(String track3Length) {
        this.track3Length = track3Length;
    }

    public String getTrack3Status() {
        return track3Status;
    }

    public void setTrack3Status(String track3Status) {
        this.track3Status = track3Status;
    }

    public String getTrackEncoding() {
        return trackEncoding;
    }

    public void setTrackEncoding(String trackEncoding) {
        this.trackEncoding = trackEncoding;
    }

    // Turns a "LAST/FIRST" cardholder name into "FIRST LAST - " plus the last four digits of the masked PAN.
    public String getTabName(){
        // Both strings must be non-null; if either is null, NullPointerException is thrown at its
        // first use below.
        String ch = cardholderName;
        String pan = maskedPAN;
        // Only the first slash splits the name. With no slash, i is -1, so the first substring
        // becomes the whole name and substring(0, -1) then throws StringIndexOutOfBoundsException.
        int i = ch.indexOf('/');
        // Example: cardholderName "DOE /JANE " with maskedPAN "123456XXXXXX4321" gives i = 4, then
        // "JANE" + " " + "DOE" + " - " + "4321", which is "JANE DOE - 4321". Each name part is
        // trimmed on its own, so spaces around the slash are dropped. With "A/B/C" the result
        // starts "B/C A". If maskedPAN is shorter than four characters, the last substring starts
        // below zero and throws.
        String str = ch.substring(i+1, ch.length()).trim() + " " +
                ch.substring(0,i).trim() + " - " + pan.substring(pan.length()-4,pan.length());
        return str;
    }

}
