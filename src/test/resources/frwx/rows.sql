-- Rows for the tasks, the router and XCenter (README "Tasks, router, XCenter"; src/test/java/com/rentavo/m1/frwx).
-- Times are relative to now; the script can run again (it first deletes its own rows).
DELETE FROM INST1.TSCBZSU01 WHERE 발송서버접수식별자 LIKE 'T12%';
DELETE FROM INST1.TSCBZSU16 WHERE 업무식별자 = 'BKT1200001';
DELETE FROM INST1.TSCBZSU19 WHERE 분배대상식별자 = 'BKT1200001';
DELETE FROM INST1.TSCBZSU21 WHERE 그룹고유번호 IN (91201, 91202);
DELETE FROM INST1.TSCBZSU22 WHERE 템플릿고유번호 = 91201;
DELETE FROM INST1.TSCBZSU23 WHERE 템플릿고유번호 = 91201;
DELETE FROM INST1.TSCBZSU28 WHERE 배치대상고유번호 IN (91201, 91202);
DELETE FROM INST1.TSCBZSU31 WHERE 스케줄고유번호 IN (91201, 91202);
DELETE FROM INST1.TSCBZSU42 WHERE 내부시스템구분 = 'XCENTER';
DELETE FROM CCB000.TSCCBEM00 WHERE 고객고유번호 LIKE 'T12%';
DELETE FROM PRC_CALLS;
-- result notices for DB2QTask RPT_BKSM01 (state 2 -> 3); result 12 folds to 12, 45 to 28
INSERT INTO INST1.TSCBZSU01 (그룹회사코드, 분배일, 발송서버접수식별자, 거래구분, 내부상태구분, 발송상태구분, 결과반환여부, 후처리프로그램명, 이통사구분, 수신일시, 결과일시, 결과구분, 입력전문)
	VALUES ('KB0', to_char(sysdate,'yyyymmdd'), 'T1200000000000000001', 'CBZ0001000', '2', '4', '1', 'PGM01', 'KTF', to_char(sysdate,'yyyymmddHH24MISS'), to_char(sysdate,'yyyymmddHH24MISS'), '12', 'INPUT-1');
INSERT INTO INST1.TSCBZSU01 (그룹회사코드, 분배일, 발송서버접수식별자, 거래구분, 내부상태구분, 발송상태구분, 결과반환여부, 후처리프로그램명, 이통사구분, 수신일시, 결과일시, 결과구분, 입력전문)
	VALUES ('KB0', to_char(sysdate,'yyyymmdd'), 'T1200000000000000002', 'CBZ0001100', '2', '4', '1', 'PGM01', 'SKT', to_char(sysdate,'yyyymmddHH24MISS'), to_char(sysdate,'yyyymmddHH24MISS'), '45', 'INPUT-2');
-- business BKT1200001 served all day; its ratio 3:1 between the KT and LD contracts of the router XCN1
INSERT INTO INST1.TSCBZSU16 (그룹회사코드, 업무식별자, 유효서비스시구간) VALUES ('KB0', 'BKT1200001', '000000000000');
INSERT INTO INST1.TSCBZSU19 (분배대상구분, 분배대상식별자, 발송계약식별자, 발송비, 활성여부, 수정일시) VALUES ('B', 'BKT1200001', 'KTSMT12001', 3, 'Y', to_char(sysdate,'yyyymmddHH24MISS'));
INSERT INTO INST1.TSCBZSU19 (분배대상구분, 분배대상식별자, 발송계약식별자, 발송비, 활성여부, 수정일시) VALUES ('B', 'BKT1200001', 'LDSMT12001', 1, 'Y', to_char(sysdate,'yyyymmddHH24MISS'));
-- template of group 91201 for the KT contract (XCenter cache tmpl4g/tmpl4b)
INSERT INTO INST1.TSCBZSU22 (그룹회사코드, 템플릿고유번호, 업무식별자, 메시지구분, 공통뷰파일내용) VALUES ('KB0', 91201, 'BKT1200001', 'SM', 'view of 91201');
INSERT INTO INST1.TSCBZSU23 (그룹회사코드, 템플릿고유번호, 발송계약식별자, 템플릿내용) VALUES ('KB0', 91201, 'KTSMT12001', 'hello $회원명');
-- groups in state S with a due schedule (Y): 91201 SMS, 91202 LMS (DB2QTaskSU28MMS)
INSERT INTO INST1.TSCBZSU21 (그룹회사코드, 그룹고유번호, 그룹명, 업무채널코드, 업무식별자, 메시지구분, 처리상태구분, 스케줄구분, 필터제한여부, 수신거부적용여부, 요청건수, 배치대상고유번호, 템플릿고유번호, 발신처전화번호, 등록일시, 예약발송일시)
	VALUES ('KB0', 91201, 'T12 SMS', 'BK', 'BKT1200001', 'SM', 'S', 'B', 'N', 'Y', 3, 91201, 91201, '0212345678', to_char(sysdate,'yyyymmddHH24MISS'), to_char(sysdate,'yyyymmddHH24MISS'));
INSERT INTO INST1.TSCBZSU21 (그룹회사코드, 그룹고유번호, 그룹명, 업무채널코드, 업무식별자, 메시지구분, 처리상태구분, 스케줄구분, 필터제한여부, 수신거부적용여부, 요청건수, 배치대상고유번호, 발신처전화번호, 등록일시, 예약발송일시)
	VALUES ('KB0', 91202, 'T12 LMS', 'BK', 'BKT1200001', 'LM', 'S', 'B', 'N', 'N', 1, 91202, '0212345678', to_char(sysdate,'yyyymmddHH24MISS'), to_char(sysdate,'yyyymmddHH24MISS'));
INSERT INTO INST1.TSCBZSU31 (그룹회사코드, 스케줄고유번호, 그룹고유번호, 처리상태구분, 발송예약일시) VALUES ('KB0', 91201, 91201, 'Y', to_char(sysdate-0.001,'yyyymmddHH24MISS'));
INSERT INTO INST1.TSCBZSU31 (그룹회사코드, 스케줄고유번호, 그룹고유번호, 처리상태구분, 발송예약일시) VALUES ('KB0', 91202, 91202, 'Y', to_char(sysdate-0.001,'yyyymmddHH24MISS'));
-- batch targets (state 1); customer T12C2 has opted out of card SMS (marked DN)
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 고객고유번호, 업무서버접수식별자, 검증결과코드, 치환변수값)
	VALUES ('KB0', 91201, 1, '1', 'T12C1', 'W1', '00', '$업무식별자=BKT1200001|$휴대폰번호=01011110001|$회원명=KIM|$완성전문=hello KIM');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 고객고유번호, 업무서버접수식별자, 검증결과코드, 치환변수값)
	VALUES ('KB0', 91201, 2, '1', 'T12C2', 'W2', '00', '$업무식별자=BKT1200001|$휴대폰번호=01011110002|$회원명=LEE|$완성전문=hello LEE');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 고객고유번호, 업무서버접수식별자, 검증결과코드, 치환변수값)
	VALUES ('KB0', 91201, 3, '1', 'T12C3', 'W3', '00', '$업무식별자=BKT1200001|$휴대폰번호=01011110003|$회원명=PARK|$완성전문=hello PARK');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 고객고유번호, 업무서버접수식별자, 검증결과코드, 치환변수값)
	VALUES ('KB0', 91202, 1, '1', 'T12C4', 'W4', '00', '$업무식별자=BKT1200001|$메시지구분=LM|$휴대폰번호=01011110004|$완성전문=long message|$거래일시=' || to_char(sysdate,'yyyymmddHH24MISS'));
INSERT INTO CCB000.TSCCBEM00 (고객고유번호, 카드SMS수신거부여부) VALUES ('T12C2', 'Y');
