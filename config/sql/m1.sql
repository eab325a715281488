-- M1 schema for the H2 stand-in server (jdbc:h2:...;MODE=Oracle).
-- Derived from the SQL in the code: each table, sequence and procedure it names, with the columns
-- it uses. Columns the code reads with getLong are NUMBER, the rest VARCHAR2; dates and times are
-- text yyyymmdd / yyyymmddHH24MISS, except 폴링시각, which the code sets to sysdate and compares
-- with sysdate (DATE). Every statement may run again (IF NOT EXISTS), so this script can also be
-- given to H2 as INIT=RUNSCRIPT.
-- Run: see README "Database".

CREATE SCHEMA IF NOT EXISTS INST1;
CREATE SCHEMA IF NOT EXISTS CCB000;
CREATE SCHEMA IF NOT EXISTS INPUMC_P;

-- sequences (폴링키, 등록일련번호)
CREATE SEQUENCE IF NOT EXISTS SQ_CBZSU01_POLLKEY START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SQ_CBZSU28_TRGTID START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SQ_UMS01_POLLKEY START WITH 1;

-- 분배 발송 내역 (csv.* 배치)
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU00 (
	그룹회사코드 VARCHAR2(3), 분배일 VARCHAR2(8), 분배일시 VARCHAR2(14),
	발송서버접수식별자 VARCHAR2(20), 그룹고유번호 NUMBER(15),
	업무식별자 VARCHAR2(10), 메시지구분 VARCHAR2(2), 분배발송계약식별자 VARCHAR2(10),
	이통사구분 VARCHAR2(3), 결과구분 VARCHAR2(2),
	발송직원번호 VARCHAR2(10), 발송부점코드 VARCHAR2(10),
	고객고유번호 VARCHAR2(20), 카드번호 VARCHAR2(16), 고객식별자 VARCHAR2(10), 고객관리번호 VARCHAR2(5)
);

-- 통지 대상 (DB2QTask, MonitorTaskRprt; StatMonthScanner reads 01..07 by partition)
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU01 (
	그룹회사코드 VARCHAR2(3), 분배일 VARCHAR2(8), 발송서버접수식별자 VARCHAR2(20), 거래구분 VARCHAR2(10),
	내부상태구분 VARCHAR2(1), 발송상태구분 VARCHAR2(1), 결과반환여부 VARCHAR2(1), 후처리프로그램명 VARCHAR2(100),
	거래유입구분 VARCHAR2(2), 폴링키 NUMBER(15), 폴링시각 DATE, 통지일시 VARCHAR2(14),
	이통사구분 VARCHAR2(3), 수신일시 VARCHAR2(14), 결과일시 VARCHAR2(14), 결과구분 VARCHAR2(2), 입력전문 VARCHAR2(4000),
	업무식별자 VARCHAR2(10), 분배발송계약식별자 VARCHAR2(10), 발송부점코드 VARCHAR2(10), 그룹고유번호 NUMBER(15)
);
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU02 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU03 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU04 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU05 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU06 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU07 AS SELECT * FROM INST1.TSCBZSU01 WHERE 1=0;

-- 직원
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU12 (
	그룹회사코드 VARCHAR2(3), 직원번호 VARCHAR2(10), 부점코드 VARCHAR2(10)
);

-- 업무
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU16 (
	그룹회사코드 VARCHAR2(3), 업무식별자 VARCHAR2(10), 유효서비스시구간 VARCHAR2(12)
);

-- 분배 비율 (XCenter)
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU19 (
	분배대상구분 VARCHAR2(1), 분배대상식별자 VARCHAR2(20), 발송계약식별자 VARCHAR2(10),
	발송비 NUMBER(5), 활성여부 VARCHAR2(1), 수정일시 VARCHAR2(14)
);

-- 그룹 (캠페인). 예약발송일시 stays in this table only: BrnCdFixer names it unqualified.
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU21 (
	그룹회사코드 VARCHAR2(3), 그룹고유번호 NUMBER(15), 그룹명 VARCHAR2(200),
	업무채널코드 VARCHAR2(2), 업무식별자 VARCHAR2(10), 메시지구분 VARCHAR2(2),
	처리상태구분 VARCHAR2(1), 스케줄구분 VARCHAR2(1), 필터제한여부 VARCHAR2(1), 수신거부적용여부 VARCHAR2(1),
	요청건수 NUMBER(10), 배치대상고유번호 NUMBER(15), 템플릿고유번호 NUMBER(15),
	발신처전화번호 VARCHAR2(20), 등록일시 VARCHAR2(14), 예약발송일시 VARCHAR2(14), 발송만료일시 VARCHAR2(14)
);

-- 템플릿. 파일경로내용1..3 stay in this table only: XCenter names them unqualified.
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU22 (
	그룹회사코드 VARCHAR2(3), 템플릿고유번호 NUMBER(15), 업무식별자 VARCHAR2(10), 메시지구분 VARCHAR2(2),
	공통뷰파일내용 VARCHAR2(4000),
	파일경로내용1 VARCHAR2(400), 파일경로내용2 VARCHAR2(400), 파일경로내용3 VARCHAR2(400)
);

-- 발송계약별 템플릿
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU23 (
	그룹회사코드 VARCHAR2(3), 템플릿고유번호 NUMBER(15), 발송계약식별자 VARCHAR2(10), 템플릿내용 VARCHAR2(4000)
);

-- 승인
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU25 (
	그룹회사코드 VARCHAR2(3), 그룹고유번호 NUMBER(15), 승인순번 NUMBER(3), 승인직원번호 VARCHAR2(10)
);

-- 배치 대상 (마스터)
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU26 (
	그룹회사코드 VARCHAR2(3), 배치대상고유번호 NUMBER(15), 배치대상명 VARCHAR2(200),
	처리상태구분 VARCHAR2(1), 입력소스구분 VARCHAR2(2), 치환변수값 VARCHAR2(4000),
	등록기준일 VARCHAR2(8), 부점코드 VARCHAR2(10), 등록직원번호 VARCHAR2(10), 등록일시 VARCHAR2(14)
);

-- 배치 대상자
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU28 (
	그룹회사코드 VARCHAR2(3), 배치대상고유번호 NUMBER(15), 대상자고유번호 NUMBER(15),
	발송상태구분 VARCHAR2(1), 폴링키 NUMBER(15), 폴링시각 DATE,
	고객고유번호 VARCHAR2(20), 업무서버접수식별자 VARCHAR2(30), 검증결과코드 VARCHAR2(2), 치환변수값 VARCHAR2(4000)
);

-- 스케줄
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU31 (
	그룹회사코드 VARCHAR2(3), 스케줄고유번호 NUMBER(15), 그룹고유번호 NUMBER(15),
	처리상태구분 VARCHAR2(1), 발송예약일시 VARCHAR2(14), 작업시작일시 VARCHAR2(14), 폴링키 NUMBER(15), 폴링시각 DATE
);

-- 실시간 발송 요청
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU41 (
	그룹회사코드 VARCHAR2(3), 발송서버접수식별자 VARCHAR2(20), 거래구분 VARCHAR2(10),
	발송상태구분 VARCHAR2(1), 폴링키 NUMBER(15), 폴링시각 DATE, 예약일시 VARCHAR2(14), 접수일시 VARCHAR2(14),
	업무식별자 VARCHAR2(10), 메시지구분 VARCHAR2(2), 발송이력식별자 VARCHAR2(30), 업무내구분 VARCHAR2(10),
	그룹고유번호 NUMBER(15), 발송우선순위구분 VARCHAR2(1), 관리부점코드 VARCHAR2(10), 발송부점코드 VARCHAR2(10),
	고객구분 VARCHAR2(2), 고객고유번호 VARCHAR2(20), 고객식별자 VARCHAR2(10), 고객관리번호 VARCHAR2(5), 고객명 VARCHAR2(100),
	휴대폰번호 VARCHAR2(20), 계좌번호 VARCHAR2(20), 카드번호 VARCHAR2(16),
	발신처전화번호 VARCHAR2(20), 회신처전화번호 VARCHAR2(20), 발송직원번호 VARCHAR2(10), 지정발송계약식별자 VARCHAR2(10),
	메시지내용 VARCHAR2(4000), MMS메시지내용 VARCHAR2(4000)
);

-- 알림 SMS (XCenter)
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU42 (
	그룹회사코드 VARCHAR2(3), 등록일련번호 NUMBER(15), 내부시스템구분 VARCHAR2(20), 이벤트구분 VARCHAR2(20),
	메시지내용 VARCHAR2(4000), 발송요청일시 VARCHAR2(14), 발송상태구분 VARCHAR2(1),
	휴대폰번호 VARCHAR2(20), 발신처전화번호 VARCHAR2(20)
);

-- MO 캠페인
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU61 (
	그룹회사코드 VARCHAR2(3), 그룹고유번호 NUMBER(15), 캠페인식별자 VARCHAR2(20), 송수신구분 VARCHAR2(1),
	그룹특번 VARCHAR2(10), ARS본인인증구분 VARCHAR2(2), ARS전화번호 VARCHAR2(20),
	중복응답허용여부 VARCHAR2(1), 중복응답허용횟수 NUMBER(5), 허용오류건수 NUMBER(5),
	MO시작일시 VARCHAR2(14), MO만료일시 VARCHAR2(14), 연계변수 VARCHAR2(4000)
);

-- MO 절차
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU62 (
	그룹회사코드 VARCHAR2(3), 그룹고유번호 NUMBER(15), 절차고유번호 NUMBER(15), 전처리절차고유번호 NUMBER(15),
	절차명 VARCHAR2(200), 대표전화번호 VARCHAR2(20), 그룹특번 VARCHAR2(10), 단계특번 VARCHAR2(10),
	거래구분 VARCHAR2(10), 연계채널구분 VARCHAR2(3), 송수신구분 VARCHAR2(1), 분기구분 VARCHAR2(100),
	템플릿고유번호 NUMBER(15), 메시지내용 VARCHAR2(4000), 연계인자 VARCHAR2(4000)
);

-- MO 거래. 원거래접수식별자 stays in this table only: Transaction names it unqualified.
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU64 (
	그룹회사코드 VARCHAR2(3), 그룹고유번호 NUMBER(15), 원거래접수식별자 VARCHAR2(30), 거래구분 VARCHAR2(10),
	대표전화번호 VARCHAR2(20), 그룹특번 VARCHAR2(10), 휴대폰번호 VARCHAR2(20), 고객고유번호 VARCHAR2(20),
	시작일시 VARCHAR2(14), 최근절차 NUMBER(15), 발송건수 NUMBER(10), 응답건수 NUMBER(10), 오류건수 NUMBER(10),
	본인인증여부 VARCHAR2(1), 본인인증만료일시 VARCHAR2(14), 치환변수값 VARCHAR2(4000)
);

-- 거래별 연결변수
CREATE TABLE IF NOT EXISTS INST1.TSCBZSU69 (
	그룹회사코드 VARCHAR2(3), 거래구분 VARCHAR2(10), 연결변수 VARCHAR2(4000)
);

-- 카드 SMS 수신거부 (outside table)
CREATE TABLE IF NOT EXISTS CCB000.TSCCBEM00 (
	고객고유번호 VARCHAR2(20), 카드SMS수신거부여부 VARCHAR2(1)
);

-- 태스크 이중화 (AbstractTask.activateQuery)
CREATE TABLE IF NOT EXISTS INPUMC_P.TSDMSU_HA (
	그룹회사코드 VARCHAR2(3), 태스크명 VARCHAR2(100), 서버명 VARCHAR2(100), 최종변경일시 VARCHAR2(14), 활성화여부 VARCHAR2(1)
);

-- UMS: 발송 내역, 일통계 (StatDaysScanner), 발송 요청 (SMSConnectionFactory main); in the account's own schema
CREATE TABLE IF NOT EXISTS TSUMSSU00 (
	그룹회사코드 VARCHAR2(3), 분배일 VARCHAR2(8), 업무식별자 VARCHAR2(10), 메시지구분 VARCHAR2(2),
	발송부점코드 VARCHAR2(10), 발송직원번호 VARCHAR2(10), 결과구분 VARCHAR2(2)
);
CREATE TABLE IF NOT EXISTS TSUMSSU47 (
	그룹회사코드 VARCHAR2(3), 통계구분 VARCHAR2(2), 주기코드 VARCHAR2(1), 기준년월일 VARCHAR2(8),
	대상식별자 VARCHAR2(20), 메시지구분 VARCHAR2(2), 그룹값1 VARCHAR2(20), 그룹값2 VARCHAR2(20), 그룹값3 VARCHAR2(20),
	금액 NUMBER(15), 요청건수 NUMBER(10), 성공건수 NUMBER(10), 실패건수 NUMBER(10), 진행건수 NUMBER(10), 버림건수 NUMBER(10)
);
CREATE TABLE IF NOT EXISTS TSUMSSU41 (
	발송서버접수식별자 VARCHAR2(20), 거래구분 VARCHAR2(10), 메시지구분 VARCHAR2(2), 발송상태구분 VARCHAR2(1),
	예약일시 VARCHAR2(14), 폴링키 NUMBER(15), 폴링시각 DATE
);

-- Stored procedures: plain stand-ins (stubs/.../StoredProcedures); each call is written to PRC_CALLS.
CREATE TABLE IF NOT EXISTS PRC_CALLS (
	프로시저명 VARCHAR2(30), 인자1 VARCHAR2(32767), 인자2 VARCHAR2(32767), 인자3 VARCHAR2(32767), 인자4 VARCHAR2(32767),
	호출시각 DATE DEFAULT SYSDATE
);
CREATE ALIAS IF NOT EXISTS PRC_KBUM00_SCHDL FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcKbum00Schdl';
CREATE ALIAS IF NOT EXISTS PRC_KBWEB2_SCHDL FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcKbweb2Schdl';
CREATE ALIAS IF NOT EXISTS PRC_CDMMB1_RGST FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcCdmmb1Rgst';
-- names for the `procedure` settings (Q2DBTask, Q2DBTaskAcptRslt, KT1588FlowTask, ChannelSMSTask,
-- Q2QviaDBTask: 3 arguments; ChannelEMLTask: 4 arguments)
CREATE ALIAS IF NOT EXISTS PRC_M1_Q2DB FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcM1Q2db';
CREATE ALIAS IF NOT EXISTS PRC_M1_ACPT FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcM1Acpt';
CREATE ALIAS IF NOT EXISTS PRC_M1_RSLT FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcM1Rslt';
CREATE ALIAS IF NOT EXISTS PRC_M1_MO FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcM1Mo';
CREATE ALIAS IF NOT EXISTS PRC_M1_EML FOR 'com.rentavo.m1.db.h2.StoredProcedures.prcM1Eml';
-- H2 divides integers (1/24 = 0): a newly set 폴링시각 is kept one hour ahead so that the tasks'
-- read-back "폴링시각 > (sysdate - 1/24)" holds for the hour after a claim (stubs/.../h2/PollTime).
CREATE TRIGGER IF NOT EXISTS INST1.TR_CBZSU28_POLL BEFORE UPDATE ON INST1.TSCBZSU28 FOR EACH ROW CALL 'com.rentavo.m1.db.h2.PollTime';
CREATE TRIGGER IF NOT EXISTS INST1.TR_CBZSU31_POLL BEFORE UPDATE ON INST1.TSCBZSU31 FOR EACH ROW CALL 'com.rentavo.m1.db.h2.PollTime';
