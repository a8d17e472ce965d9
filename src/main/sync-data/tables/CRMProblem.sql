INSERT INTO CRMProblem (ProblemId, ProblemName, IsCommentVisible) VALUES (11001, 'Точка закрыта', 0);
INSERT INTO CRMProblem (ProblemId, ProblemName, IsCommentVisible) VALUES (11002, 'Нет ответственного лица', 1);
