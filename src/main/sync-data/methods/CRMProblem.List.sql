SELECT ProblemId, ProblemName, IsCommentVisible FROM CRMProblem ORDER BY ProblemName
