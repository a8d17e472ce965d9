INSERT INTO CRMJobScheduleProblem (CRMJobScheduleId, ProblemId, ProblemComment)
SELECT #CRMJobScheduleId#, #ProblemId#, #ProblemComment# WHERE #ProblemId# <> ''
