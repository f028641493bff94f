package com.daldania.doctoranswer.domain;

/**
 * 患者问题（JsonUtil.parseQuestion 返回空列表时用到）
 */
public class PatientQuestion {
}
