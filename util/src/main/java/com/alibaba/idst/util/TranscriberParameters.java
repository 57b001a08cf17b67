/*
 * Plain holder of ten optional transcriber settings. Each setter stores its value as given, with
 * no check, and each getter returns it unchanged. Empty strings are kept as they are, so only null
 * marks a field as unset.
 */
package com.alibaba.idst.util;

/**
 * Settings kept for a transcriber that is created later. A null field is not applied.
 */
public class TranscriberParameters {

    private String token;
    private String appkey;
    private String params;
    /**
     * The four flags use Boolean rather than boolean so that they can be null; unboxing an unset
     * one into a boolean throws NullPointerException.
     */
    private Boolean intermediateResult;
    private Boolean inverseTextNormalization;
    private Boolean punctuationPrediction;
    private Boolean semanticSentenceDetection;
    /**
     * Integer for the same reason. No range is enforced, so zero or a negative value is stored
     * like any other.
     */
    private Integer maxSentenceSilence;
    private String vocabularyId;
    /**
     * Both id fields are plain strings kept as given; null leaves them unset.
     */
    private String customizationId;

    public String getToken() {
        return token;
    }

    /**
     * No blank or null check here; any value is stored until it is applied.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Boolean getIntermediateResult() {
        return intermediateResult;
    }

    public void setIntermediateResult(Boolean intermediateResult) {
        this.intermediateResult = intermediateResult;
    }

    public Boolean getInverseTextNormalization() {
        return inverseTextNormalization;
    }

    public void setInverseTextNormalization(Boolean inverseTextNormalization) {
        this.inverseTextNormalization = inverseTextNormalization;
    }

    public Boolean getPunctuationPrediction() {
        return punctuationPrediction;
    }

    public void setPunctuationPrediction(Boolean punctuationPrediction) {
        this.punctuationPrediction = punctuationPrediction;
    }

    public Boolean getSemanticSentenceDetection() {
        return semanticSentenceDetection;
    }

    public void setSemanticSentenceDetection(Boolean semanticSentenceDetection) {
        this.semanticSentenceDetection = semanticSentenceDetection;
    }

    public Integer getMaxSentenceSilence() {
        return maxSentenceSilence;
    }

    public void setMaxSentenceSilence(Integer maxSentenceSilence) {
        this.maxSentenceSilence = maxSentenceSilence;
    }

    public String getVocabularyId() {
        return vocabularyId;
    }

    public void setVocabularyId(String vocabularyId) {
        this.vocabularyId = vocabularyId;
    }

    public String getCustomizationId() {
        return customizationId;
    }

    public void setCustomizationId(String customizationId) {
        this.customizationId = customizationId;
    }
}
