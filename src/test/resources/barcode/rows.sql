-- Barcode coupon batch 92601 (README "Barcode coupons"): schedule row in state G, registered today, and its
-- targets; $변수1 is the code text. The script can run again (it first deletes its own rows).
DELETE FROM INST1.TSCBZSU26 WHERE 배치대상고유번호 = 92601;
DELETE FROM INST1.TSCBZSU28 WHERE 배치대상고유번호 = 92601;
INSERT INTO INST1.TSCBZSU26 (그룹회사코드, 배치대상고유번호, 배치대상명, 처리상태구분, 등록기준일, 부점코드, 등록직원번호, 등록일시)
	VALUES ('KB0', 92601, 'T26 COUPON', 'G', to_char(sysdate,'yyyymmdd'), '0001', 'E0001', to_char(sysdate,'yyyymmddHH24MISS'));
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 치환변수값) VALUES ('KB0', 92601, 1, '1', '$변수1=T26-0001|$회원명=A');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 치환변수값) VALUES ('KB0', 92601, 2, '1', '$회원명=B');
INSERT INTO INST1.TSCBZSU28 (그룹회사코드, 배치대상고유번호, 대상자고유번호, 발송상태구분, 치환변수값) VALUES ('KB0', 92601, 3, '1', '$변수1=T26-0003');
