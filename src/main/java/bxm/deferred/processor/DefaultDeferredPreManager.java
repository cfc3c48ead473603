/*
 * Decides whether a deferred job may start a processing round on this node, and prepares the job's
 * state before it does. validateDeferredMain runs three checks in order: the job's application
 * must be found as deployed, its status, start type and running-processor count must not forbid a
 * run, and the database must report no unexpected interruption. checkChangeOfBizDt then sets or
 * advances the business date for automatically started jobs and loads their work record.
 * updateProgress moves error, down or interrupted statuses back to proceeding or waiting. A static
 * map shared by all instances counts consecutive application-lookup failures per job key.
 */
package bxm.deferred.processor;

import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.deferred.container.DeferredContainer;
import bxm.deferred.data.IDeferredMainInfo;
import bxm.deferred.data.IDeferredStatusInfo;
import bxm.deferred.data.IDeferredWorkInfo;
import bxm.deferred.sys.utils.DeferredConstants;
import bxm.deferred.sys.utils.DeferredRun;
import bxm.deferred.sys.utils.DeferredUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDeferredPreManager implements IDeferredPreManager {

	private static Logger logger = LoggerFactory.getLogger(DefaultDeferredPreManager.class);

	/** Application find error retry counter */
	private static Map<String, Integer> errAppCnt = new ConcurrentHashMap<String, Integer>();

	/**
	 * Returns true only when every check passes, and any false means this round skips the job. The
	 * termination check runs before the interruption check, so a job that is already stopped,
	 * paused or interrupted never reaches the database query for another interruption.
	 */
	@Override
	public boolean validateDeferredMain(IDeferredMainInfo deferredMainInfo) {
		/**
		 * Deferred 가 실행 조건을 갖추었는지 검사
		 */

		/**
		 * mainRow 가 없으면,
		 */
		if (deferredMainInfo == null) {
			// A null main record is reported as a failed check rather than thrown, so the caller
			// just skips the round.
			logger.error("DeferredMainInfo is null.");
			return false;
		}

		// The key joins deferredId and domainId with a hyphen: deferredId D01 with domainId 10
		// gives D01-10. It must match the key that isAbleLookUpApplication counts failures under,
		// so the reset after a successful lookup clears the right entry.
		String mainKey = deferredMainInfo.getDeferredId() + "-" + deferredMainInfo.getDomainId();

		// A failed lookup returns false here, and the failure count for the key is kept. An
		// exception escapes from this call only once that count has passed the retry limit.
		if (!isAbleLookUpApplication(deferredMainInfo)) {

			logger.error("lookUpApplication is failed. [{}]", deferredMainInfo.getDeferredId());
			return false;
		}
		// 애플리케이션 조회 성공시 에러 카운트 초기화
		errAppCnt.remove(mainKey);

		/**
		 * 종료 조건 검토
		 */
		if (isTerminationCondition(deferredMainInfo)) {
			return false;
		}

		/**
		 * 비정상 종료(Unexpected Interruption) 검사
		 */
		if (!isNormalOtherNode(deferredMainInfo)) {
			return false;
		}

		return true;
	}

	/**
	 * Only automatically started jobs are handled. For any other start type nothing is loaded and
	 * null is returned. For automatic jobs the result is never null, because a missing work record
	 * throws IllegalStateException.
	 */
	@Override
	public IDeferredWorkInfo checkChangeOfBizDt(IDeferredMainInfo deferredMainInfo) {

		IDeferredDBProcessor deferredDBProcessor = DeferredContainer.getDeferredDBProcessor();
		IDeferredWorkInfo deferredWorkInfo = null;

		/**
		 * 자동 시작인 경우 업무일자를 확인하고 작업정보를 로드
		 */
		if (DeferredConstants.START_TYPE_AUTO.equals(deferredMainInfo.getStartTypeCd())) {

			// 업무일자가 없으면 업무일자 세팅
			if (StringUtils.isEmpty(deferredMainInfo.getBizDt())) {
				// A job with no business date yet gets one from DeferredUtils. An empty result
				// aborts with an exception before anything is written. Otherwise the new date is
				// stored with a fresh modify time, and a status history row is inserted.
				if (StringUtils.isEmpty(DeferredUtils.getBizDt(deferredMainInfo))) {
					throw new IllegalStateException("Biz date is null or empty.");
				}
				deferredMainInfo.setBizDt(DeferredUtils.getBizDt(deferredMainInfo));

				deferredMainInfo.setModifyDttm(DeferredUtils.getCurrentSystemTime());
				deferredDBProcessor.putDeferredMainBizDate(deferredMainInfo);
				deferredDBProcessor.putDeferredStatusHistory(deferredMainInfo, 0);
			}

			/** 업무일자 체크 및 생성 */
			boolean isLoadErrorCheck = false;
			try {
				// When the work for the current date is complete, the date is advanced: a new date
				// is read, the main record is modified rather than inserted, and history is
				// recorded.
				if (DeferredContainer.getDeferredDBProcessor().isCompletedDeferredWork(deferredMainInfo)) {

					// 작업이 완료되었으면 새 업무일자 조회
					String bizDt = DeferredUtils.getBizDt(deferredMainInfo);
					if (StringUtils.isEmpty(bizDt)) {
						throw new IllegalStateException("Biz date is null or empty");
					}
					deferredMainInfo.setBizDt(bizDt);
					deferredMainInfo.setModifyDttm(DeferredUtils.getCurrentSystemTime());

					// 업무일자를 갱신하고 이력을 입력
					deferredDBProcessor.modifyDeferredMainBizDate(deferredMainInfo);
					deferredDBProcessor.putDeferredStatusHistory(deferredMainInfo, 0);
				}

				/**
				 * 작업정보(deferredWork) 로드
				 */
				isLoadErrorCheck = true;
				// The flag set just before this load lets the catch below tell a load failure
				// apart from a failure in the date step above.
				deferredWorkInfo = deferredDBProcessor.loadDeferredWork(deferredMainInfo);
			} catch (Exception e) {
				// A failed load is retried once outside the try, so a second failure propagates to
				// the caller. A failure in the date step is only logged and the load is skipped,
				// which leaves deferredWorkInfo null and triggers the not-found exception below.
				if (isLoadErrorCheck) {
					// 작업정보 로드 중 에러가 발생했으면, 다시 1번로드.
					deferredWorkInfo = deferredDBProcessor.loadDeferredWork(deferredMainInfo);
				} else {
					logger.error(e.getMessage(), e);
				}
			}

			/** 업무 데이터가 없으면 수행하지 않음. */
			if (deferredWorkInfo == null)
				throw new IllegalStateException("Deferred Work not found...");
		}
		return deferredWorkInfo;
	}

	/**
	 * Returns true when the deployed application for the job's app id is found. Both a thrown
	 * lookup error and a null result give false, and only a failure count above the limit becomes
	 * an IllegalStateException wrapping the cause.
	 */
	private boolean isAbleLookUpApplication(IDeferredMainInfo deferredMainInfo) {

		/** 배포된 어플리케이션 조회 */
		Application application = null;
		boolean isCheck = false;

		String mainKey = deferredMainInfo.getDeferredId() + "-" + deferredMainInfo.getDomainId();

		try {
			application = DeferredContainer.lookupDeployedApplication(deferredMainInfo.getBxmAppId(), isCheck);
		} catch (Throwable th) {
			// Example: if appCheckCnt is 3, failures store 1, 2, 3, 4, and the next failure after
			// that throws. The failure count only rises while the stored value is at or below
			// appCheckCnt. get and put are separate calls, so concurrent callers on the same key
			// can lose counts.
			Integer currentCount = errAppCnt.get(mainKey);
			if (currentCount != null) {

				if (currentCount > DeferredConstants.appCheckCnt) {
					throw new IllegalStateException(th);
				} else {
					currentCount++;
					errAppCnt.put(mainKey, currentCount);
				}
			} else {
				// The first failure for a key starts its count at 1.
				errAppCnt.put(mainKey, 1);
			}
		}

		if (application == null) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true when the processing loop should stop. With error-stop enabled, an error status
	 * found in the database takes priority: the main status is updated to that record's other-node
	 * code and history is recorded under procNum. Otherwise a status that meets the stop condition
	 * is applied the same way.
	 */
	@Override
	public boolean isInnerLoopTerminatedCondition(IDeferredMainInfo deferredMainInfo, int procNum) {

		/**
		 * 에러 시 중단 설정이면, 에러 상태 정보가 있는지 확인
		 */
		if (deferredMainInfo.isErrStopYn()) {

			IDeferredStatusInfo deferredStatusInfo = DeferredContainer.getDeferredDBProcessor().getDeferredErrorStatusInfo(deferredMainInfo); 
			if (deferredStatusInfo != null) {

				logger.error("[{}] / [{}] otherMainStatus : [{}]", new Object[] {
					deferredMainInfo.getDeferredId(), deferredMainInfo.getNodeNo(), deferredMainInfo.getOtherNodeMainStatusCd()
				});
				logger.error("Baseucase of OtherNode error stop, [{}] / [{}] is changed error-stop.", new Object[] {
					deferredMainInfo.getDeferredId(), deferredMainInfo.getNodeNo()
				});

				// Error Stop업데이트
				int result = DeferredUtils.updateMainStatus(deferredStatusInfo.getOtherNodeMainStatusCd(), deferredMainInfo); 
				DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum); 
				return true;
			}
		}

		/** Stop condition check */
		IDeferredStatusInfo deferredStatusInfo = DeferredContainer.getDeferredDBProcessor().getDeferredStatusInfoIfSatisfiedStopCondition(deferredMainInfo);
		if (deferredStatusInfo != null) {
			// Update Main Status
			int result = DeferredUtils.updateMainStatus(deferredStatusInfo.getOtherNodeMainStatusCd(), deferredMainInfo);
			DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, procNum);

			// This value is used only in the log below. It stays empty unless the main record's
			// status code reads pause or stop.
			String mainStatusCd = "";

			if (DeferredConstants.MAIN_STATUS_PAUSE.equals(deferredMainInfo.getDeferredStatusCd())) {

				mainStatusCd = "PAUSE";
			} else if (DeferredConstants.MAIN_STATUS_STOP.equals(deferredMainInfo.getDeferredStatusCd())) {
				mainStatusCd = "STOP";
			}

			logger.error("[{}] / [{}] mainStatus : [{}]", new Object[] {
				deferredMainInfo.getDeferredId(), deferredMainInfo.getNodeNo(), mainStatusCd
			});

			return true;
		}

		return false;
	}

	/**
	 * Returns true to skip this round. Interrupted, post-error, stop and pause statuses always end
	 * it, and error-stop ends it only when error-stop is enabled. A manual job with no business
	 * date, and a job whose running processors already fill its parallel count, are skipped as
	 * well.
	 */
	private boolean isTerminationCondition(IDeferredMainInfo deferredMainInfo) {

		String mainKey = deferredMainInfo.getDeferredId() + "-" + deferredMainInfo.getDomainId();

		if (DeferredConstants.MAIN_STATUS_UNEXPECTED_INTERRUPTION.equals(deferredMainInfo.getDeferredStatusCd())) {
			logger.error("Deferred [{}] Unexpected Interruption occur...", mainKey);
			return true;
		} else if (DeferredConstants.MAIN_STATUS_ERROR_STOP.equals(deferredMainInfo.getDeferredStatusCd())
			&& deferredMainInfo.isErrStopYn()) {
			logger.error("Deferred [{}] status : [MAIN_STATUS_ERROR_STOP] Stop...", mainKey);
			return true;
		} else if (DeferredConstants.MAIN_STATUS_POST_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {
			logger.error("Deferred [{}] status : [MAIN_STATUS_POST_ERROR] Stop...", mainKey);
			return true;
		} else if (DeferredConstants.MAIN_STATUS_STOP.equals(deferredMainInfo.getDeferredStatusCd())) {
			logger.error("Deferred [{}] status : [MAIN_STATUS_STOP] STOP ...", mainKey);
			return true;
		} else if (DeferredConstants.MAIN_STATUS_PAUSE.equals(deferredMainInfo.getDeferredStatusCd())) {
			logger.error("Deferred [{}] status : [MAIN_STATUS_PAUSE] PAUSE ...", mainKey);
			return true;
		} else if (DeferredConstants.MAIN_STATUS_EXEC_INFO_LOAD_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {
			// This status is only warned about and has no return, so the job falls through to the
			// checks below and may still run. updateProgress later resets it to proceeding.
			logger.warn("Deferred [{}] status : [MAIN_STATUS_EXEC_INFO_LOAD_ERROR] Retry ...", mainKey);
		}

		// 작업유형코드가 START_TYPE_MANUAL일 때 bizDt가 없으면 skip
		if (DeferredConstants.START_TYPE_MANUAL.equals(deferredMainInfo.getStartTypeCd())
			&& StringUtils.isEmpty(deferredMainInfo.getBizDt())) {
			logger.info("DeferredMainInfo [{}] starting type is manual. Required bizDt. bizDt [{}]. skip...",
				new Object[] { mainKey, deferredMainInfo.getBizDt() });
			return true;
		}
		logger.info("Current Deferred Processor Count : [{}-{}]/[{}]/[{}]", new Object[] {
			deferredMainInfo.getDeferredId(), deferredMainInfo.getDomainId(), DeferredRun.getExecutorCount(mainKey),
			deferredMainInfo.getParllExecCnt()
		});
		// 실행 중인 프로세서 수가 병렬 실행 수 이상이면 skip
		if (DeferredRun.getExecutorCount(mainKey) >= deferredMainInfo.getParllExecCnt()) {
			// Example: a parallel count of 2 with 2 processors already counted for the key gives 2
			// >= 2, so the round is skipped. With 1 counted, a second processor may start.
			return true;
		}

		return false;
	}

	/**
	 * Any nonzero count from getUnexpectedInterruption marks the main status as unexpectedly
	 * interrupted, records history and returns false. A count of zero returns true.
	 */
	private boolean isNormalOtherNode(IDeferredMainInfo deferredMainInfo) {
		/**
		 * 비정상적 종료(Unexpected Interruption) 검사
		 */

		IDeferredDBProcessor deferredDBProcessor = DeferredContainer.getDeferredDBProcessor();
		if (deferredDBProcessor.getUnexpectedInterruption(deferredMainInfo) != 0) { 
			logger.error("[{}] Unexpected Interruption occur... [{}]", deferredMainInfo.getDeferredId());

			int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_UNEXPECTED_INTERRUPTION, deferredMainInfo);
			DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, 0);

			return false;
		}

		return true;
	}

	/**
	 * Three status repairs run in sequence, each reading the current status code. Proceeding-error
	 * returns to proceeding only when no error log remains, exec-info-load-error always returns to
	 * proceeding, and down or unexpected interruption returns to waiting. Only the last branch
	 * also writes the new code onto deferredMainInfo itself.
	 */
	@Override
	public void updateProgress(IDeferredMainInfo deferredMainInfo) {

		if (DeferredConstants.MAIN_STATUS_PROCEEDING_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {

			/** 에러 로그가 남아있지 않으면 처리중으로 재설정 */
			if (!DeferredContainer.getDeferredDBProcessor().isDeferredErrorExistLog(deferredMainInfo)) { 
				int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_PROCEEDING, deferredMainInfo);
				DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, 0);
			}
		}

		if (DeferredConstants.MAIN_STATUS_EXEC_INFO_LOAD_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {
			/** ExecInfo 로드 에러 상태이면 처리중으로 재설정 */
			int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_PROCEEDING, deferredMainInfo);
			DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, 0);
		}

		/** down 또는 비정상 종료 상태이면 waiting으로 재설정 */
		if (DeferredConstants.MAIN_STATUS_DOWN.equals(deferredMainInfo.getDeferredStatusCd())
			|| DeferredConstants.MAIN_STATUS_UNEXPECTED_INTERRUPTION.equals(deferredMainInfo.getDeferredStatusCd())) {

			int result = DeferredUtils.updateMainStatus(DeferredConstants.MAIN_STATUS_WAITING, deferredMainInfo);
			deferredMainInfo.setDeferredStatusCd(DeferredConstants.MAIN_STATUS_WAITING);
			DeferredUtils.putDeferredStatusHistoryIfPossible(result, deferredMainInfo, 0);
		}
	}

	/**
	 * Returns false for a null work record or one already flagged as ended, and true otherwise.
	 */
	@Override
	public boolean isValidDeferredWorkInfo(IDeferredWorkInfo deferredWorkInfo) {

		boolean isNormal = true;

		if (deferredWorkInfo == null) {
			logger.error("deferredWork is null.");
			isNormal = false;
		}

		/** 작업이 종료되었으면 수행하지 않음. */
		else if (deferredWorkInfo.isEndYn()) {
			logger.error("deferredProcessor is not executing, beacuse of workEnd.");
			isNormal = false;
		}

		return isNormal;
	}

	/**
	 * Returns true only for a non-null job that is in use and is neither halted by error-stop
	 * (with error-stop enabled) nor in post-error. Other statuses such as stop or pause still
	 * count as running here.
	 */
	@Override
	public boolean isRunning(IDeferredMainInfo deferredMainInfo) {

		if (deferredMainInfo != null) {
			if ((deferredMainInfo.isErrStopYn() && DeferredConstants.MAIN_STATUS_ERROR_STOP.equals(deferredMainInfo
				.getDeferredStatusCd()))
				|| DeferredConstants.MAIN_STATUS_POST_ERROR.equals(deferredMainInfo.getDeferredStatusCd())) {
				// 에러 시 중단 상태이거나 후처리 에러 상태이면 실행 중이 아님
				return false;
			}

			if (!deferredMainInfo.isUseYn()) {
				// 사용하지 않는 작업이면 실행 중이 아님
				return false;
			}

			return true;
		}
		return false;
	}

}
