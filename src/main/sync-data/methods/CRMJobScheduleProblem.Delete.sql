DELETE FROM CRMJobScheduleProblem WHERE CRMJobScheduleId = #CRMJobScheduleId# AND (ProblemId = #ProblemId# OR #ProblemId# = '')
