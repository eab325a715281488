-- Schedule sample (README "MO flows", DB2QTaskSU31Ex): MO group 102, LMS on 1588-0000-0013, batch 9102 with one target,
-- schedule 7102 due a minute ago.
DELETE FROM INST1.TSCBZSU21 WHERE 그룹고유번호 = 102;
DELETE FROM INST1.TSCBZSU61 WHERE 그룹고유번호 = 102;
DELETE FROM INST1.TSCBZSU62 WHERE 그룹고유번호 = 102;
DELETE FROM INST1.TSCBZSU26 WHERE 배치대상고유번호 = 9102;
DELETE FROM INST1.TSCBZSU28 WHERE 배치대상고유번호 = 9102;
DELETE FROM INST1.TSCBZSU31 WHERE 그룹고유번호 = 102;
INSERT INTO INST1.TSCBZSU21 (그룹회사코드, 그룹고유번호, 그룹명, 업무채널코드, 업무식별자, 메시지구분, 처리상태구분, 스케줄구분, 필터제한여부, 수신거부적용여부, 요청건수, 배치대상고유번호, 발신처전화번호, 등록일시, 예약발송일시)
 VALUES ('KB0', 102, '장문 설문', 'BK', 'BKLM000001', 'LM', 'S', 'N', 'N', 'N', 1, 9102, '15880000', '20260101000000', '20260101000000');
INSERT INTO INST1.TSCBZSU61 (그룹회사코드, 그룹고유번호, 송수신구분, 그룹특번, MO시작일시, MO만료일시) VALUES ('KB0', 102, 'I', '0013', '20260101000000', '29991231235959');
INSERT INTO INST1.TSCBZSU62 (그룹회사코드, 그룹고유번호, 절차고유번호, 전처리절차고유번호, 대표전화번호, 그룹특번, 연계채널구분, 송수신구분, 템플릿고유번호) VALUES ('KB0', 102, 1, 0, '15880000', '0013', 'SMS', 'O', 0);
INSERT INTO INST1.TSCBZSU26 (그룹회사코드, 배치대상고유번호, 처리상태구분, 입력소스구분) VALUES ('KB0', 9102, 'S', 'N');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 고객고유번호, 검증결과코드, 치환변수값) VALUES ('KB0', 9102, 1, '1', 'C001', '00', '$회원명=홍길동|$휴대폰번호=01012345678|$완성전문=설문에 Y 또는 N 으로 답해 주세요.');
INSERT INTO INST1.TSCBZSU31 (그룹회사코드, 스케줄고유번호, 그룹고유번호, 처리상태구분, 발송예약일시) VALUES ('KB0', 7102, 102, 'Y', TO_CHAR(SYSDATE - 1/1440.0, 'yyyymmddHH24MISS'));
