/*
 * Rewrites Korean column names in SQL, XML and text files to English identifiers using a fixed
 * dictionary, and writes each result to a new file beside the original. main fills the static
 * dictionary through init, then sends a single path to replaceSQLFile or a directory to
 * replaceSQLFolder. replaceSQLFolder walks the directory recursively and calls replaceSQLFile for
 * each matching file. replaceSQLFile decodes the bytes, runs replaceByDic over the text and
 * re-encodes the result. Every method reads the shared static dic, so init must run before any
 * replacement, or the text passes through unchanged.
 */
package com.rentavo.m1.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no instance state; all methods are static and share the dic map.
 */
public class DBTool {
	
	/**
	 * 한글 필드명 -> 영문 필드명 치환 사전.
	 * 입력 순서대로 치환하므로 긴 단어를 먼저 넣어야 짧은 단어에 먼저 잘리지 않는다.
	 */
	static LinkedHashMap<String,String> dic = new LinkedHashMap<String,String>();
	/**
	 * Fills dic with fixed pairs and ignores args; the insertion order here is the order in which
	 * replaceByDic applies them, roughly from longest to shortest key.
	 */
	public static void init(String[] args){
		// Putting an existing key again keeps its original position in the LinkedHashMap and only
		// replaces the value.
		dic.put("발송사기술지원담당자명", "sendCoTechSportRspblPsnName");
		dic.put("공통뷰파일경로내용", "cmnViewFilePathCtnt");
		dic.put("발송사계약담당자명", "sendCoCtrcRspblPsnName");
		dic.put("발송서버접수식별자", "sendSevrRceptIdnfr");
		dic.put("분배발송계약식별자", "dstrbSendCtrcIdnfr");
		dic.put("업무서버접수식별자", "bzwkSevrRceptIdnfr");
		dic.put("지정발송계약식별자", "desigSendCtrcIdnfr");
		dic.put("템플릿파일경로내용", "tmplFilePathCtnt");
		dic.put("담당자연락처내용", "rspblPsnCntpCtnt");
		dic.put("메시지생성단구분", "msgCretnStgeDstic");
		dic.put("발송사연락처내용", "sendCoCntpInfo");
		dic.put("발송우선순위구분", "sendPrityDstic");
		dic.put("배치대상고유번호", "btchTagetUniqNo");
		dic.put("수신거부적용여부", "recvRefuslAplyYn");
		dic.put("유효서비스시구간", "valdSvcHhSect");
		dic.put("유효입력건수구간", "valdInptNoitmSect");
		dic.put("후처리프로그램명", "afPrcssPgmName");
		dic.put("계약담당직원명", "ctrcRspblPsnEmnm");
		dic.put("공통뷰파일내용", "cmnViewFileCtnt");
		dic.put("내부시스템구분", "intnlSysDstic");
		dic.put("대상거래식별자", "tagetTranIdnfr");
		dic.put("대상자고유번호", "tagtpUniqNo");
		dic.put("메시지조립구분", "msgAsblDstic");
		dic.put("메시지조립규격", "msgAsblStsiz");
		dic.put("메시지조립여부", "msgAsblYn");
		dic.put("면제거래식별자", "exptmTranIdnfr");
		dic.put("발송계약식별자", "sendCtrcIdnfr");
		dic.put("발송사결과구분", "sendCoRsultDstic");
		dic.put("발송사세션정보", "sendCoSessInfo");
		dic.put("발송사연결정보", "sendCoLnkgInfo");
		dic.put("발송사정산정보", "sendCoEcalInfo");
		dic.put("발송이력식별자", "sendPshistIdnfr");
		dic.put("발신처전화번호", "sndrTelno");
		dic.put("분배대상식별자", "dstrbTagetIdnfr");
		dic.put("수신처전화번호", "rcorTelno");
		dic.put("스케줄고유번호", "schdUniqNo");
		dic.put("스케줄대상구분", "schdTagetDstic");
		dic.put("업무접수식별ID", "bzwkRceptIdnfiID");
		dic.put("유효입력시구간", "valdInptHhSect");
		dic.put("입력시스템구분", "InptSysDstic");
		dic.put("출력시스템구분", "outptSysDstic");
		dic.put("템플릿고유번호", "tmpltUniqNo");
		dic.put("회신처전화번호", "rplyTelno");
		dic.put("UMS메시지내용", "uMSMsgCtnt");
		dic.put("최종처리ROWID", "lastPrcssRowID");
		dic.put("파일경로내용1", "filePathCtnt1");
		dic.put("파일경로내용2", "filePathCtnt2");
		dic.put("파일경로내용3", "filePathCtnt3");
		dic.put("거래유입구분", "tranInflDstic");
		dic.put("검증결과설명", "valdnRsultDesc");
		dic.put("검증결과코드", "valdnRsultCd");
		dic.put("검증직원번호", "valdnEmpid");
		dic.put("결과반환여부", "rsultRetunYn");
		dic.put("고객고유번호", "cuniqno");
		dic.put("고객관리번호", "custMgtNo");
		dic.put("관리부점코드", "mgtBrncd");
		dic.put("관리직원번호", "mgtEmpid");
		dic.put("그룹고유번호", "groupUniqNo");
		dic.put("그룹회사코드", "groupCoCd");
		dic.put("내부상태구분", "intnlStusDstic");
		dic.put("대상거래건수", "tagetTranNoitm");
		dic.put("등록일련번호", "regiSerno");
		dic.put("등록직원번호", "regiEmpid");
		dic.put("만료예정일시", "exprySchedYMS");
		dic.put("면제거래건수", "exptmTranNoitm");
		dic.put("면제사유구분", "exptmResnDstic");
		dic.put("발송만료일시", "sendExpryYMS");
		dic.put("발송부점코드", "sendBrncd");
		dic.put("발송상태구분", "sendStusDstic");
		dic.put("발송시작일시", "sendStartYMS");
		dic.put("발송예약일시", "sendPengagYMS");
		dic.put("발송요청일시", "sendDmndYMS");
		dic.put("발송제한일시", "sendRsrctYMS");
		dic.put("발송직원번호", "sendEmpid");
		dic.put("발송진행건수", "sendPrgrsNoitm");
		dic.put("발신번호주소", "dpmsgNoAddr");
		dic.put("분배대상구분", "dstrbTagetDstic");
		dic.put("사용완료여부", "useFnshYn");
		dic.put("수신번호주소", "recvNoAddr");
		dic.put("승인상태구분", "athorStusDstic");
		dic.put("승인직원번호", "athorEmpid");
		dic.put("실행고유번호", "exeUniqNo");
		dic.put("알람주기건수", "alamCyclNoitm");
		dic.put("업무그룹코드", "bzwkGroupCd");
		dic.put("업무채널코드", "bzwkChnlCd");
		dic.put("예약발송일시", "pengagSendYMS");
		dic.put("이용대상구분", "utznTagetDstic");
		dic.put("입력소스구분", "InptSourcDstic");
		dic.put("입력소스상세", "InptSourcDtail");
		dic.put("입력전문GUID", "inptTelgmGUID");
		dic.put("작업시작일시", "jobStartYMS");
		dic.put("작업완료일시", "jobFnshYMS");
		dic.put("작업종료일시", "jobEndYMS");
		dic.put("정산일련번호", "ecalSerno");
		dic.put("처리상태구분", "prcssStusDstic");
		dic.put("출력전문GUID", "outptTelgmGUID");
		dic.put("치환변수규격", "replVarStsiz");
		dic.put("통계업무구분", "statcBzwkDstic");
		dic.put("통지응답일시", "notiRspnsYMS");
		dic.put("파일경로내용", "filePathCtnt");
		dic.put("필터제한여부", "fltrRsrctYn");
		dic.put("계약만료일", "ctrcExpryDd");
		dic.put("계약적용일", "ctrcAplyDd");
		dic.put("고객식별자", "custIdnfr");
		dic.put("기준년월일", "baseYmd");
		dic.put("담당부서명", "rspblDvsnName");
		dic.put("대상식별자", "tagetIdnfr");
		dic.put("등록기준일", "regiBaseDd");
		dic.put("메시지구분", "msgDstic");
		dic.put("메시지내용", "msgCtnt");
		dic.put("미발송건수", "notSendNoitm");
		dic.put("발송계약명", "sendCtrcName");
		dic.put("발송사코드", "sendCoCD");
		dic.put("배치대상명", "btchTagetName");
		dic.put("사용자구분", "userDstic");
		dic.put("사용자수준", "userLvel");
		dic.put("샘플메시지", "smplMsg");
		dic.put("수신자구분", "rcverDstic");
		dic.put("스케줄구분", "schdDstic");
		dic.put("스케줄옵션", "schdOptn");
		dic.put("업무그룹명", "bzwkGroupName");
		dic.put("업무내구분", "bzwkWtinDstic");
		dic.put("업무식별자", "bzwkIdnfr");
		dic.put("업무채널명", "bzwkChnlName");
		dic.put("연락처내용", "cntpCtnt");
		dic.put("원본요약값", "orcpyBrifVal");
		dic.put("유효시간대", "valdTtmEra");
		dic.put("이벤트구분", "evntDstic");
		dic.put("이통사구분", "mobilCoDstic");
		dic.put("전처리구분", "bfPrcssDstic");
		dic.put("첨부파일들", "apndxFiles");
		dic.put("치환변수값", "replVarVal");
		dic.put("테스트여부", "testYn");
		dic.put("템플릿규격", "tmpltStsiz");
		dic.put("템플릿내용", "tmpltCtnt");
		dic.put("템플릿유형", "tmpltPtrn");
		dic.put("파일식별자", "fileIdnfr");
		dic.put("프로그램명", "pgmName");
		dic.put("휴대폰번호", "cphnNo");
		dic.put("거래구분", "tranDstic");
		dic.put("거래일시", "tranYMS");
		dic.put("검증여부", "valdnYn");
		dic.put("검증일시", "valdnYMS");
		dic.put("결과구분", "rsultDstic");
		dic.put("결과여부", "rsultYn");
		dic.put("결과일시", "rsultYMS");
		dic.put("계좌번호", "acno");
		dic.put("고객구분", "custDstic");
		dic.put("공통코드", "cmnCd");
		dic.put("과금여부", "deptAmtYn");
		dic.put("구간건수", "sectNoitm");
		dic.put("기준년월", "baseYm");
		dic.put("기타참조", "etcRef");
		dic.put("담당자명", "rspblPsnName");
		dic.put("등록사유", "regiResn");
		dic.put("등록일시", "regiYMS");
		dic.put("면제년월", "exptmYm");
		dic.put("반응일시", "reactOnce");
		dic.put("발송일시", "sendYMS");
		dic.put("버림건수", "abdnNoitm");
		dic.put("부점코드", "brncd");
		dic.put("분배여부", "dstrbYn");
		dic.put("분배일시", "dstrbYms");
		dic.put("비밀번호", "pwd");
		dic.put("생성일시", "cretnYMS");
		dic.put("성공건수", "sucssNoitm");
		dic.put("수신일시", "recvYMS");
		dic.put("수정일시", "amndYMS");
		dic.put("승인순번", "athorTurn");
		dic.put("승인여부", "athorYn");
		dic.put("실패건수", "failNoitm");
		// Must come after 발송예약일시 above: if it ran first, 발송예약일시 would become 발송pengagYMS and the
		// longer entry could no longer match.
		dic.put("예약일시", "pengagYMS");
		dic.put("오류건수", "errNoitm");
		dic.put("요청건수", "dmndNoitm");
		dic.put("유효길이", "valdLen");
		dic.put("유효빈도", "valdFrqn");
		dic.put("응답여부", "rspnsYn");
		dic.put("응답일시", "rspnsYMS");
		dic.put("입력명령", "InptCmd");
		dic.put("입력원본", "InptOrcpy");
		dic.put("입력전문", "inptTelgm");
		dic.put("입력주소", "inptAddr");
		dic.put("작업구분", "jobDstic");
		dic.put("접수일시", "rceptYMS");
		dic.put("정산구분", "ecalDstic");
		dic.put("주기코드", "cyclCd");
		dic.put("직원번호", "empid");
		dic.put("진행건수", "prgrsNoitm");
		dic.put("참조내용", "refCtnt");
		dic.put("처리내역", "prcssHist");
		dic.put("청구여부", "askYn");
		dic.put("출력명령", "outptCmd");
		dic.put("출력주소", "outptAddr");
		dic.put("카드번호", "cardNo");
		dic.put("템플릿명", "tmpltName");
		dic.put("통계구분", "statcDstic");
		dic.put("통지일시", "notiOnce");
		dic.put("폴링시각", "plngHms");
		dic.put("활성여부", "actvYn");
		dic.put("결과값1", "rsultVal1");
		dic.put("결과값2", "rsultVal2");
		dic.put("결과값3", "rsultVal3");
		dic.put("그룹값1", "groupVal1");
		dic.put("그룹값2", "groupVal2");
		dic.put("그룹값3", "groupVal3");
		dic.put("값형식", "valFmat");
		dic.put("계약일", "ctrcDd");
		dic.put("고객명", "custnm");
		dic.put("그룹값", "groupVal");
		dic.put("그룹명", "groupName");
		dic.put("발송비", "sendRato");
		dic.put("부점명", "brnName");
		dic.put("분배일", "dstrbDd");
		dic.put("세션ID", "sessID");
		dic.put("속성값", "attriVal");
		dic.put("속성명", "attriName");
		dic.put("시간격", "hhIntval");
		dic.put("업무명", "bzwkName");
		dic.put("직원명", "emnm");
		dic.put("총건수", "totalNoitm");
		dic.put("코드값", "CdVal");
		dic.put("파일명", "fileName");
		dic.put("폴링키", "plngKey");
		dic.put("표시명", "repsntName");
		dic.put("UMSID", "uMSId");
		// The two-character keys run last, so they only change text that no longer key has already
		// rewritten.
		dic.put("금액", "amt");
		dic.put("단가", "uprc");
		dic.put("설명", "descrpt");
		dic.put("순서", "seq");
	}
	
	/**
	 * Applies every dic entry to sql in insertion order, each pass working on the output of the
	 * previous one, and returns the final string; with an empty dic it returns sql as given.
	 */
	static String replaceByDic(String sql){
		Iterator<Map.Entry<String,String>> itr = dic.entrySet().iterator();
		while(itr.hasNext()){
			// Each key is used as a regular expression and each value as a replacement string,
			// which works because none of them contains regex metacharacters or $. The lookbehind
			// skips a match preceded by { or @ and the lookahead skips one followed by }, so 발송일시
			// becomes sendYMS while {발송일시} and @발송일시 stay as they are. Only the one character on
			// each side of the match is checked.
			Map.Entry<String,String> e = itr.next();
			
			// {키} 나 @키 형태의 바인딩 변수는 치환하지 않는다.
			sql = sql.replaceAll("(?<![\\{@])" + e.getKey() + "(?!\\})", e.getValue());
		}
		return sql;
	}
	
	/**
	 * 재귀로 폴더내 모든 sql, xml, txt를 정정한다.
	 * @param args 
	 * args[0] = file path
	 * args[1] = encoding
	 * args[2] = destination encoding
	 */
	public static void replaceSQLFolder(String[] args){
		// The listing is taken once, so output files created while this loop runs are not visited
		// in the same pass.
		File dir = new File(args[0]);
		File[] files = dir.listFiles();
		for(File f : files){
			// Copies args with only the path replaced, so the encodings travel unchanged into the
			// recursive call or into replaceSQLFile.
			String[] fpath = new String[args.length];
			fpath[0] = f.getAbsolutePath();
			for(int i=1;i<args.length;i++){
				fpath[i] = args[i];
			}
			if(f.isDirectory()){
				replaceSQLFolder(fpath);
			}else{
				// The extension test is case-insensitive, so Query.Sql matches; files with any
				// other extension are skipped silently.
				if(fpath[0].toUpperCase().endsWith(".XML") || fpath[0].toUpperCase().endsWith(".SQL") || fpath[0].toUpperCase().endsWith(".TXT")){
					replaceSQLFile(fpath);
				}
			}
		}
	}
	
	/**
	 * 한글 필드명을 영문으로 바꾸고 file + "." + destination encoding + ".txt" 형태로 별도 파일로 저장
	 * @param args
	 * args[0] = file path
	 * args[1] = encoding
	 * args[2] = destination encoding
	 */
	public static void replaceSQLFile(String[] args){
		String file = args[0];
		try {
			// The source file is only read; results always go to a separate file.
			FileInputStream fis = new FileInputStream(new File(file));
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();
			
			// Both encodings fall back to euc-kr when absent, so a call with only a path reads and
			// writes euc-kr.
			String encoding = args.length > 1 ? args[1] : "euc-kr";
			String encoding2 = args.length > 2 ? args[2] : "euc-kr";
			
			// Decoding with one charset and encoding with another lets the tool convert, for
			// example, euc-kr input to utf-8 output in the same step.
			String text = new String(bytes, encoding);	
			String replaced = replaceByDic(text);
			byte[] outBytes = replaced.getBytes(encoding2);
			// For example, /q/a.sql with destination utf-8 is saved as /q/a.sql.utf-8.txt, and an
			// existing file of that name is overwritten.
			String file2 = file + "." + encoding2 + ".txt";
			FileOutputStream fos = new FileOutputStream(new File(file2));
			fos.write(outBytes);
			fos.close();
			
			// Echoes the whole rewritten text to standard output before the saved path.
			System.out.println(replaced);
			System.out.println(" stored as " + file2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects args[0] as a file or directory path, with optional source and destination encodings
	 * in args[1] and args[2].
	 */
	public static void main(String[] args){
		init(args);
		
		File f = new File(args[0]);
		// A directory is processed recursively with the same encodings; any other path is treated
		// as a single file, whatever its extension.
		if(f.isDirectory()){
			replaceSQLFolder(args);
		}else{
			replaceSQLFile(args);
		}
		
	}
}
