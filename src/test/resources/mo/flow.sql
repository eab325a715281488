-- MO flow sample (KT1588FlowTaskTest, README "MO flows"): group 101 on 1588-0000, group number 0012.
-- 질문(1, O) -> reply "Y*" (2, I, 응답) -> 안내 SMS (3, template 12 for contract KTSMMO0001), WEB (4), e-mail (5).
-- Customer 010-1234-5678 has transaction T0001 (거래구분 CBZ0001000, variables for the templates).
DELETE FROM INST1.TSCBZSU21 WHERE 그룹고유번호 = 101;
DELETE FROM INST1.TSCBZSU61 WHERE 그룹고유번호 = 101;
DELETE FROM INST1.TSCBZSU62 WHERE 그룹고유번호 = 101;
DELETE FROM INST1.TSCBZSU64 WHERE 그룹고유번호 = 101;
DELETE FROM INST1.TSCBZSU22 WHERE 템플릿고유번호 = 12;
DELETE FROM INST1.TSCBZSU23 WHERE 템플릿고유번호 = 12;
INSERT INTO INST1.TSCBZSU21 (그룹회사코드, 그룹고유번호, 그룹명, 발신처전화번호, 등록일시) VALUES ('KB0', 101, '설문', '15880000', '20260101000000');
INSERT INTO INST1.TSCBZSU61 (그룹회사코드, 그룹고유번호, 송수신구분, 그룹특번, MO시작일시, MO만료일시) VALUES ('KB0', 101, 'I', '0012', '20260101000000', '29991231235959');
INSERT INTO INST1.TSCBZSU62 (그룹회사코드, 그룹고유번호, 절차고유번호, 전처리절차고유번호, 대표전화번호, 그룹특번, 연계채널구분, 송수신구분, 분기구분, 템플릿고유번호, 메시지내용, 연계인자) VALUES
 ('KB0', 101, 1, 0, '15880000', '0012', 'SMS', 'O', NULL, 11, NULL, NULL),
 ('KB0', 101, 2, 1, '15880000', '0012', 'SMS', 'I', '응답', 0, 'Y*,예', NULL),
 ('KB0', 101, 3, 2, '15880000', '0012', 'SMS', 'O', NULL, 12, NULL, NULL),
 ('KB0', 101, 4, 2, '15880000', '0012', 'WEB', 'O', NULL, 0, NULL, NULL),
 ('KB0', 101, 5, 2, '15880000', '0012', 'EML', 'O', NULL, 0, NULL, '$템플릿주소=http://127.0.0.1/mo.html?n=${회원명}');
INSERT INTO INST1.TSCBZSU64 (그룹회사코드, 그룹고유번호, 원거래접수식별자, 거래구분, 대표전화번호, 그룹특번, 휴대폰번호, 시작일시, 최근절차, 발송건수, 치환변수값) VALUES
 ('KB0', 101, 'T0001', 'CBZ0001000', '15880000', '0012', '01012345678', '20260101000000', 0, 1, '$회원명=홍길동|$휴대폰번호=01012345678|$이메일주소=hong@127.0.0.1');
INSERT INTO INST1.TSCBZSU22 (그룹회사코드, 템플릿고유번호, 메시지구분) VALUES ('KB0', 12, 'SM');
INSERT INTO INST1.TSCBZSU23 (그룹회사코드, 템플릿고유번호, 발송계약식별자, 템플릿내용) VALUES ('KB0', 12, 'KTSMMO0001', '${회원명}님, 응답 ${응답값} 감사합니다.');
